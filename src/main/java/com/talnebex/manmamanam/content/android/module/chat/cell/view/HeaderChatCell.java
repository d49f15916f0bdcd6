/*
 * Displays the sender's name above a chat message as a one-line, end-ellipsized bold title tinted
 * with the message's sender color. init styles the view once, and bind sets the name and color.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.model.UserConfig;

public class HeaderChatCell extends TextView implements BindingCell {
    public HeaderChatCell(Context context) {
        super(context);
        init();
    }

    public HeaderChatCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Keeps the styling in init from being applied a second time if init is called again.
     */
    boolean initiated = false;

    protected void init() {
        if (!initiated) {
            initiated = true;
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            // Before API 23 only the Context-taking setTextAppearance overload exists, so newer
            // releases use the single-argument one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setTextAppearance(getContext(), R.style.StandardTitle);
            } else {
                setTextAppearance(R.style.StandardTitle);
            }
            setTypeface(ApplicationContext.getInstance().iransansBoldTypeFace, Typeface.BOLD);
        }
    }

    @Override
    public void bind(ChatMessage message) {
        // A message from the signed-in user shows a fixed label instead of that user's nickname.
        if (message.sender.UserId == UserConfig.currentUserSession.getUser().UserId)
            setText("خودم");
        else {
            setText(message.sender.Nickname);
        }
        requestLayout();
        setTextColor(message.senderColor);
    }
}
