/*
 * Builds a chat message bubble out of smaller part views and fills them from one message. Callers
 * set the boolean flags through the chainable setters, then call create, which adds the chosen
 * parts to the inflated bubble container and records them in elements. bind then passes one
 * message to each recorded part. Flags matter only before create, because create reads them once
 * and later changes neither add nor remove parts.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class ChatCell extends RelativeLayout {
    /**
     * Part flags read by create. They all start false, so a cell with none set builds an empty
     * bubble. The origin flags describe the quoted message and are handed to the reply part, and
     * service only changes how the text part is styled.
     */
    protected boolean forward, reply, image, voice ,text, originText, originImage, originVoice, service, rate;
    protected ForwardedChatCell forwardedChatCell;
    protected RepliedChatCell repliedChatCell;
    protected ImageChatCell imageChatCell;
    protected VoiceChatCell voiceChatCell;
    protected TextChatCell textChatCell;
    protected FiveStarRateChatCell rateChatCell;

    /**
     * Parts in the order create added them. bind walks this list, so a part that was never added
     * here is never filled.
     */
    protected List<BindingCell> elements = new ArrayList<>();
    protected LinearLayout bubbleCellContainer;

    public ChatCell(Context context) {
        super(context);
        init();
    }

    public ChatCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ChatCell setForward(boolean forward) {
        this.forward = forward;
        return this;
    }

    public ChatCell setReply(boolean reply) {
        this.reply = reply;
        return this;
    }

    public ChatCell setOriginImage(boolean originImage) {
        this.originImage = originImage;
        return this;
    }

    public ChatCell setOriginText(boolean originText) {
        this.originText = originText;
        return this;
    }

    public ChatCell setImage(boolean image) {
        this.image = image;
        return this;
    }

    public ChatCell setRate(boolean rate) {
        this.rate = rate;
        return this;
    }

    public ChatCell setVoice(boolean voice) {
        this.voice = voice;
        return this;
    }

    public ChatCell setOriginVoice(boolean originVoice) {
        this.originVoice = originVoice;
        return this;
    }

    public ChatCell setText(boolean text) {
        this.text = text;
        return this;
    }

    public ChatCell setService(boolean service) {
        this.service = service;
        return this;
    }

    /**
     * Guards init so the layout is inflated only once, even if init is called again, for example
     * by a subclass override.
     */
    boolean initiated = false;

    protected void init() {
        if (!initiated) {
            initiated = true;
            // Inflation attaches the layout to this cell. bubbleCellContainer must be found here
            // because create adds every part to it and would throw on null otherwise.
            inflate(getContext(), R.layout.chat_cell_incoming_single, this);
            bubbleCellContainer = (LinearLayout) findViewById(R.id.bubbleCellContainer);
        }
    }

    /**
     * Adds parts top to bottom in a fixed order: forwarded or replied header, then image, voice,
     * text and rating. Example: with reply, image and text set, the bubble shows the reply header,
     * image and text, and bind fills those three in that order. Calling create twice adds a second
     * set of parts and doubles the entries in elements.
     */
    public ChatCell create() {
        // Forward wins over reply: with both set, only the forwarded part is added.
        if (forward) {
            forwardedChatCell = new ForwardedChatCell(getContext());
            bubbleCellContainer.addView(forwardedChatCell);
            elements.add(forwardedChatCell);
        } else if (reply) {
            repliedChatCell = new RepliedChatCell(getContext());
            // The reply part is told which kinds of content the quoted message had before it
            // builds itself.
            repliedChatCell.setImage(originImage).setVoice(originVoice).setText(originText).create();
            bubbleCellContainer.addView(repliedChatCell);
            // Params are read after addView because the container supplies them when the part is
            // added. The cast holds because that parent is a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) repliedChatCell.getLayoutParams();
            lp.bottomMargin = AndroidUtilities.dp(4);
            repliedChatCell.setLayoutParams(lp);
            elements.add(repliedChatCell);
        }

        if (image) {
            imageChatCell = new ImageChatCell(getContext());
            imageChatCell.setActions(true);
            bubbleCellContainer.addView(imageChatCell);
            elements.add(imageChatCell);

        }

        if (voice) {
            voiceChatCell = new VoiceChatCell(getContext());
            bubbleCellContainer.addView(voiceChatCell);
            elements.add(voiceChatCell);
        }

        if (text) {
            textChatCell = new TextChatCell(getContext());
            // Service messages get white, horizontally centered text, and ordinary messages get
            // black text.
            if (!service)
                textChatCell.setTextColor(Color.BLACK);
            else {
                textChatCell.setTextColor(Color.WHITE);
                textChatCell.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            bubbleCellContainer.addView(textChatCell);
            elements.add(textChatCell);
        }

        if (rate) {
            rateChatCell = new FiveStarRateChatCell(getContext());
            bubbleCellContainer.addView(rateChatCell);
            elements.add(rateChatCell);
        }
        return this;
    }

    /**
     * Shows message in every part, in the order they were added.
     */
    public void bind(ChatMessage message) {
        for (BindingCell cell : elements) {
            cell.bind(message);
        }
    }
}
