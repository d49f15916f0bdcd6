/*
 * A TextView that applies the standard text appearance and the app typeface and ellipsizes at the
 * end. bind(ChatMessage) passes the message text to bind(String). That method can flatten line
 * breaks, then trims the text, swaps emoji for 20dp images through EmojiV2, sets the result and
 * asks for a new layout.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

public class TextChatCell extends TextView implements BindingCell {

    public TextChatCell(Context context) {
        super(context);
        init();
    }

    public TextChatCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    boolean initiated = false;

    private void init() {
        if (!initiated) {
            // The context-taking setTextAppearance is used below API 23, where the single-argument
            // form does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                //noinspection deprecation
                setTextAppearance(getContext(), R.style.StandardText);
            else
                setTextAppearance(R.style.StandardText);
            setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
            // End ellipsizing only shows when a line limit such as setMaxLine applies.
            setEllipsize(TextUtils.TruncateAt.END);
            initiated = true;
        }
    }

    @Override
    public void bind(final ChatMessage message) {
        bind(message.messageText);
    }

    public void setMaxLine(int maxLine) {
        this.setMaxLines(maxLine);
    }
    /**
     * When set, bind(String) turns line breaks into spaces before display.
     */
    boolean isOneLine;
    public void setOneLine(boolean isOneLine) {
        this.isOneLine = isOneLine;
    }
    public void bind(String text){
        String txt = text;
        // "\r\n" is listed first, so a CRLF pair becomes one space, not two; for example,
        // "a\r\nb\nc" becomes "a b c".
        if (isOneLine)
            txt = txt.replaceAll("\r\n|\n", " ");
        // Trimming after the replacement also strips spaces that came from leading or trailing
        // line breaks.
        txt = txt.trim();
        // The emoji images are sized to 20dp and use this view's font metrics.
        CharSequence replaceEmoji = EmojiV2.replaceEmoji(txt, getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), false);
        setText(replaceEmoji);
        requestLayout();
    }
}
