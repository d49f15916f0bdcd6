package com.talnebex.manmamanam.content.android.module.chat.cell.view.publicgroup;

import android.content.Context;

import com.talnebex.manmamanam.content.android.module.chat.cell.view.single.OutgoingSingleChatCell;

/**
 * Row of the current user's own message in a public group: the same green bubble on the right,
 * with the message parts and a footer with the time and the sending status, as in a single chat.
 */
public class OutgoingPublicGroupChatCell extends OutgoingSingleChatCell {
    public OutgoingPublicGroupChatCell(Context context) {
        super(context);
    }
}
