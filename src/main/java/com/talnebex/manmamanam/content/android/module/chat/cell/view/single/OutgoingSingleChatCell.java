package com.talnebex.manmamanam.content.android.module.chat.cell.view.single;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.ChatCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.OutgoingFooterChatCell;

/**
 * Row of the current user's own message in a single chat or consultation: a green bubble on the
 * right with the message parts and a footer with the time and the sending status.
 */
public class OutgoingSingleChatCell extends ChatCell {
    protected OutgoingFooterChatCell footerChatCell;

    public OutgoingSingleChatCell(Context context) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.chat_cell_state);
        bubbleCellContainer.setBackgroundResource(R.drawable.chat_bubble_outgoing);
        LayoutParams lp = (LayoutParams) bubbleCellContainer.getLayoutParams();
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(AndroidUtilities.dp(48), AndroidUtilities.dp(2), AndroidUtilities.dp(8), AndroidUtilities.dp(2));
        bubbleCellContainer.setLayoutParams(lp);
    }

    @Override
    public ChatCell create() {
        super.create();
        footerChatCell = new OutgoingFooterChatCell(getContext());
        bubbleCellContainer.addView(footerChatCell);
        elements.add(footerChatCell);
        return this;
    }
}
