/*
 * A single-line label that ends in an ellipsis when too long; on each bind it names the first
 * sender of a forwarded message and takes that sender's colour, both read from message.origin.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

/**
 * One-line header of a forwarded message naming the original sender.
 */
public class ForwardedChatCell extends TextView implements BindingCell {

    public ForwardedChatCell(Context context) {
        super(context);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        // Before API 23 only the two-argument setTextAppearance(Context, int) exists, and API 23
        // adds the one-argument form, so the branch picks by SDK level to apply chat_timings
        // either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            setTextAppearance(context, R.style.chat_timings);
        else
            setTextAppearance(R.style.chat_timings);
        setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
    }

    @Override
    public void bind(ChatMessage message) {
        setText("هدایت شده از " + message.origin.sender.Nickname);
        setTextColor(message.origin.senderColor);
    }
}
