/*
 * Lays out another member's message row in a public group and fills it for each message. The
 * constructor puts a 36 dp round picture at the top left and sets the bubble container to the
 * right of it. create() then wraps ChatCell's own parts between a header and a footer, and bind
 * loads the sender's picture before binding every part through ChatCell.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view.publicgroup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.ChatCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.HeaderChatCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.IncomingFooterChatCell;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Row of another member's message in a public group: the sender's picture on the left, then a
 * white bubble with the sender's name, the message parts and a footer with the time and role.
 */
public class IncomingPublicGroupChatCell extends ChatCell {
    protected ImageView profilePic;
    protected HeaderChatCell headerChatCell;
    protected IncomingFooterChatCell footerChatCell;

    public IncomingPublicGroupChatCell(Context context) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.chat_cell_state);

        profilePic = new CircleImageView(context);
        // The id lets the bubble's RIGHT_OF rule below point at the picture inside this
        // RelativeLayout.
        profilePic.setId(R.id.chatCellProfilePic);
        profilePic.setImageResource(R.drawable.samplepic_2);
        LayoutParams picLp = new LayoutParams(AndroidUtilities.dp(36), AndroidUtilities.dp(36));
        picLp.addRule(ALIGN_PARENT_LEFT);
        picLp.addRule(ALIGN_PARENT_TOP);
        picLp.setMargins(AndroidUtilities.dp(6), AndroidUtilities.dp(2), 0, 0);
        addView(profilePic, picLp);

        bubbleCellContainer.setBackgroundResource(R.drawable.chat_bubble_incoming);
        LayoutParams lp = (LayoutParams) bubbleCellContainer.getLayoutParams();
        lp.addRule(RIGHT_OF, R.id.chatCellProfilePic);
        // Leaves 4 dp between the bubble and the picture and keeps 48 dp clear on the right, so
        // the bubble does not reach the right edge.
        lp.setMargins(AndroidUtilities.dp(4), AndroidUtilities.dp(2), AndroidUtilities.dp(48), AndroidUtilities.dp(2));
        bubbleCellContainer.setLayoutParams(lp);
    }

    @Override
    public ChatCell create() {
        // The order sets both layout and binding: the header goes in before super.create() adds
        // the message parts, and the footer after them. The bubble therefore reads header, parts,
        // footer, and elements binds them in the same order.
        headerChatCell = new HeaderChatCell(getContext());
        bubbleCellContainer.addView(headerChatCell);
        elements.add(headerChatCell);
        super.create();
        footerChatCell = new IncomingFooterChatCell(getContext());
        bubbleCellContainer.addView(footerChatCell);
        elements.add(footerChatCell);
        return this;
    }

    @Override
    public void bind(ChatMessage message) {
        // The picture is reloaded on every bind because rows are reused. samplepic_2 is passed as
        // the default image, and the parts are bound only after it.
        MediaController.getInstance().loadImage(profilePic, message.sender.ProfilePic, R.drawable.samplepic_2);
        super.bind(message);
    }
}
