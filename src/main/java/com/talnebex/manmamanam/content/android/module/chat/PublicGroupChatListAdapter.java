package com.talnebex.manmamanam.content.android.module.chat;

import android.app.Activity;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.module.chat.cell.ChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.publicgroup.IncomingPublicGroupChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.publicgroup.OutgoingPublicGroupChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.service.ServiceChatCellViewHolder;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

/**
 * Rows of a public group: day headers, the two loader rows, server messages, other members'
 * bubbles with their names and pictures, and the user's own bubbles.
 */
public class PublicGroupChatListAdapter extends ChatListViewAdapter {

    public PublicGroupChatListAdapter(List<ChatElement> items, Activity activity, AllowActions allowActions) {
        super(items, activity, allowActions);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ((viewType & ChatCellViewHolder.MESSAGE_DATE) != 0)
            return SingleChatListAdapter.createDateViewHolder(parent);
        if ((viewType & (ChatCellViewHolder.TOP_ON_DEMAND_LOADING_CELL | ChatCellViewHolder.BOTTOM_ON_DEMAND_LOADING_CELL)) != 0)
            return new SingleChatListAdapter.OnDemandLoadingViewHolder(activity);
        if ((viewType & ChatCellViewHolder.SERVICE) != 0)
            return ServiceChatCellViewHolder.from(activity, parent, viewType, allowActions);
        if ((viewType & ChatCellViewHolder.INCOMING) != 0)
            return IncomingPublicGroupChatCellViewHolder.from(activity, parent, viewType, allowActions);
        return OutgoingPublicGroupChatCellViewHolder.from(activity, parent, viewType, allowActions);
    }
}
