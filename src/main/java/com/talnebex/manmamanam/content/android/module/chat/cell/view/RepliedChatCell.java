/*
 * Builds a reply preview: a rounded container holds a right-aligned row (sender and text column,
 * plus an optional thumbnail) next to a thin coloured side line. Callers set the image and voice
 * flags and selfOrigin, call create() to rebuild the children, and then call bind() for a message.
 * bind hands either the message or message.origin to every child and colours the side line from
 * the same source's senderColor. A click posts the bound message itself to CallbackCenter as a
 * navigate notification, and onMeasure stretches the container to the available width.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.HorizontalChatCellLayout;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class RepliedChatCell extends RelativeLayout implements BindingCell {

    public RepliedChatCell(Context context) {
        super(context);
        init();
    }

    public RepliedChatCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RepliedChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    LinearLayout bubbleCellContainer;
    ViewGroup horizontalChatCellLayout;
    protected ImageChatCell imageChatCell;
    /**
     * Holds the children that bind() forwards to; create() fills it, so before create() bind()
     * updates only the side line and the click listener.
     */
    protected List<BindingCell> elements = new ArrayList<>();
    private boolean initiated = false;
    protected RepliedMessageInfoCell repliedMessageInfoCell;
    protected boolean image;
    protected boolean text;
    protected boolean voice;
    protected View replySideLine;
    /**
     * When false, as by default, bind() shows the quoted message (message.origin) rather than the
     * message itself.
     */
    private boolean selfOrigin = false;

    private void init() {
        // The initiated guard turns repeat calls into no-ops, and the layout preview in edit mode
        // gets no children.
        if (!initiated && !isInEditMode()) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            initiated = true;
            horizontalChatCellLayout = new HorizontalChatCellLayout(getContext());
            {
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(ALIGN_PARENT_TOP);
                horizontalChatCellLayout.setMinimumWidth(AndroidUtilities.dp(100));
                horizontalChatCellLayout.setBackgroundResource(R.drawable.rounded_border_light);
                horizontalChatCellLayout.setLayoutParams(layoutParams);
            }
            bubbleCellContainer = new LinearLayout(getContext());
            {
                LayoutParams bubbleCellContainerLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bubbleCellContainerLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                bubbleCellContainerLayoutParams.rightMargin = AndroidUtilities.dp(4);
                bubbleCellContainer.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                bubbleCellContainer.setOrientation(LinearLayout.HORIZONTAL);
                bubbleCellContainer.setGravity(Gravity.RIGHT);
                // The side line's ALIGN_TOP and ALIGN_BOTTOM rules point at this id, so it must be
                // set before those rules are built.
                bubbleCellContainer.setId(R.id.replyInfoBubbleCellContainer);
                replySideLine = new View(getContext());
                // The line is 5dp wide; its height is wrap_content, but it is aligned to the top
                // and bottom of the bubble container.
                LayoutParams replySideLineLP = new LayoutParams(AndroidUtilities.dp(5), ViewGroup.LayoutParams.WRAP_CONTENT);
                replySideLineLP.addRule(ALIGN_PARENT_RIGHT);
                replySideLineLP.addRule(ALIGN_TOP, bubbleCellContainer.getId());
                replySideLineLP.addRule(ALIGN_BOTTOM, bubbleCellContainer.getId());
                replySideLineLP.addRule(CENTER_VERTICAL);
                horizontalChatCellLayout.addView(bubbleCellContainer, bubbleCellContainerLayoutParams);
                horizontalChatCellLayout.addView(replySideLine,replySideLineLP);
            }

            addView(horizontalChatCellLayout);

        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int horizontalPadding = this.getPaddingRight() + this.getPaddingLeft();
        // The children were already measured by super.onMeasure, so the minimum width set here
        // applies on a later measure pass.
        int minWidth = AndroidUtilities.getMinimumWidth(horizontalChatCellLayout, AndroidUtilities.dp(100));
        int maxWidth = this.getMeasuredWidth() - horizontalPadding;
        // The larger of the two values wins; for example, a measured width of 1080 with 16 px
        // padding on each side gives maxWidth 1048, and a minWidth of 300 then yields 1048.
        if (minWidth > maxWidth)
            horizontalChatCellLayout.setMinimumWidth(minWidth);
        else
            horizontalChatCellLayout.setMinimumWidth(maxWidth);
    }


    /**
     * This must run after setImage/setVoice and before bind(), since it rebuilds the children from
     * those flags; each call drops the old children and makes a new info cell.
     */
    public RepliedChatCell create() {
        bubbleCellContainer.removeAllViews();
        elements.clear();
        repliedMessageInfoCell = new RepliedMessageInfoCell(getContext());
        bubbleCellContainer.addView(repliedMessageInfoCell);
        elements.add(repliedMessageInfoCell);
        // image is checked before voice, so if both are set only the thumbnail path runs; setText
        // is not read here.
        if (image) {
            imageChatCell = new ImageChatCell(getContext());
            {
                // The thumbnail is a fixed 45dp square, centred vertically, with a 4dp gap on its
                // left.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AndroidUtilities.dp(45), AndroidUtilities.dp(45));
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.setMargins(AndroidUtilities.dp(4), AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2));
                imageChatCell.setLayoutParams(layoutParams);
            }
            imageChatCell.setActions(false).setHasIcon(true).setScaleMode(ImageChatCell.ScaleMode.CENTER_CROP);
            bubbleCellContainer.addView(imageChatCell);
            elements.add(imageChatCell);
            // These flags tell the info cell to show a fixed label instead of the quoted message
            // text.
            repliedMessageInfoCell.setImage(true);
            repliedMessageInfoCell.setVoice(false);
        } else if (voice) {
            repliedMessageInfoCell.setVoice(true);
            repliedMessageInfoCell.setImage(false);
        } else{
            repliedMessageInfoCell.setImage(false);
            repliedMessageInfoCell.setVoice(false);
        }
        return this;
    }

    public RepliedChatCell setImage(boolean image) {
        this.image = image;
        return this;
    }

    public RepliedChatCell setText(boolean text) {
        this.text = text;
        return this;
    }

    public RepliedChatCell setVoice(boolean voice) {
        this.voice = voice;
        return this;
    }

    @Override
    public void bind(final ChatMessage message) {
        // The minimum width returns to the 100dp base before new content is bound; onMeasure
        // widens it again.
        horizontalChatCellLayout.setMinimumWidth(AndroidUtilities.dp(100));
        // Every element receives the same source, so the text, header and thumbnail always
        // describe one message.
        for (final BindingCell cell : elements) {
            if (selfOrigin)
                cell.bind(message);
            else cell.bind(message.origin);
        }
        // The listener is replaced on each bind and carries the outer message, not its origin,
        // even when the children show the origin.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.ChatMessage_toNavigate, message);
            }
        });
        if (selfOrigin)
            replySideLine.setBackgroundColor(message.senderColor);
        else
            replySideLine.setBackgroundColor(message.origin.senderColor);

    }

    public RepliedChatCell setSelfOrigin(boolean selfOrigin) {
        this.selfOrigin = selfOrigin;
        return this;
    }
}
