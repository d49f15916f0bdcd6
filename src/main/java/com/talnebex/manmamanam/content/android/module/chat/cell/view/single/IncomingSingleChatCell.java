package com.talnebex.manmamanam.content.android.module.chat.cell.view.single;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.ChatCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.IncomingFooterChatCell;

/**
 * Row of a message from the other side of a single chat or consultation: a white bubble on the
 * left with the message parts and a footer with the time (and the sender's role).
 */
public class IncomingSingleChatCell extends ChatCell {
    protected IncomingFooterChatCell footerChatCell;

    public IncomingSingleChatCell(Context context) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.chat_cell_state);
        bubbleCellContainer.setBackgroundResource(R.drawable.chat_bubble_incoming);
        LayoutParams lp = (LayoutParams) bubbleCellContainer.getLayoutParams();
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.setMargins(AndroidUtilities.dp(8), AndroidUtilities.dp(2), AndroidUtilities.dp(48), AndroidUtilities.dp(2));
        bubbleCellContainer.setLayoutParams(lp);
    }

    @Override
    public ChatCell create() {
        super.create();
        footerChatCell = new IncomingFooterChatCell(getContext());
        bubbleCellContainer.addView(footerChatCell);
        elements.add(footerChatCell);
        return this;
    }
}
