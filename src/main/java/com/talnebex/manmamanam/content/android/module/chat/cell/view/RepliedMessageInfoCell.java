/*
 * Shows the quoted message as a right-aligned vertical column, with a sender header above a text
 * preview. bind shows a fixed label when the image or voice flag is set and the message text
 * otherwise, and the header is bound to the message in every case. RepliedChatCell sets these
 * flags in create() before it calls bind.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

public class RepliedMessageInfoCell extends LinearLayout implements BindingCell {

    public RepliedMessageInfoCell(Context context) {
        super(context);
        init();
    }

    public RepliedMessageInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RepliedMessageInfoCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    boolean initiated = false;
    protected HeaderChatCell replySenderName;
    protected TextChatCell textChatCell;
    private boolean image;
    private boolean voice;

    private void init() {
        if (!initiated) {
            initiated = true;
            setGravity(Gravity.RIGHT);
            setOrientation(LinearLayout.VERTICAL);
            setPadding(0,0,0,AndroidUtilities.dp(2));
            {
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT;
                setLayoutParams(layoutParams);

            }
            // The header sits above the text because it is added first to this vertical layout.
            replySenderName = new HeaderChatCell(getContext());
            replySenderName.setGravity(Gravity.RIGHT);

            {
                textChatCell = new TextChatCell(getContext());
                LayoutParams textChatCellLP = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // With setOneLine(true) the line breaks are flattened to spaces, and the text can
                // still wrap to at most 3 lines before it is ellipsized.
                textChatCell.setMaxLine(3);
                textChatCell.setOneLine(true);


                // Both children share the same wrap_content LayoutParams object.
                addView(replySenderName, textChatCellLP);
                addView(textChatCell, textChatCellLP);


            }
        }

    }
    @Override
    public void bind(ChatMessage message) {
        // image takes priority over voice; with neither set, the message's own text is shown.
        if (image)
            textChatCell.bind("پیام تصویری");
        else if (voice)
            textChatCell.bind("پیام صوتی");
        else textChatCell.bind(message);
        replySenderName.bind(message);
    }

    public void setImage(boolean image) {
        this.image = image;
    }
    public void setVoice(boolean voice){
        this.voice = voice;
    }
}
