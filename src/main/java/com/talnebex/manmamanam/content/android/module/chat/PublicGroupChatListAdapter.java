/*
 * Supplies the public-group versions of the two message bubbles and leaves every other kind of row
 * to the single-chat adapter it extends. That adapter's onCreateViewHolder reads the view type,
 * decides whether the message is incoming or outgoing, and only then calls createBubble here.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.app.Activity;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.module.chat.cell.publicgroup.IncomingPublicGroupChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.publicgroup.OutgoingPublicGroupChatCellViewHolder;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

/**
 * Rows of a public group: as in a single chat, but other members' bubbles show their names and
 * pictures.
 */
public class PublicGroupChatListAdapter extends SingleChatListAdapter {

    public PublicGroupChatListAdapter(List<ChatElement> items, Activity activity, AllowActions allowActions) {
        super(items, activity, allowActions);
    }

    /**
     * Swaps in the public-group holders and passes them the same activity, view type and allowed
     * actions that the parent adapter keeps for its own rows.
     */
    @Override
    protected ListViewHolder createBubble(ViewGroup parent, int viewType, boolean incoming) {
        if (incoming)
            return IncomingPublicGroupChatCellViewHolder.from(activity, parent, viewType, allowActions);
        return OutgoingPublicGroupChatCellViewHolder.from(activity, parent, viewType, allowActions);
    }
}
