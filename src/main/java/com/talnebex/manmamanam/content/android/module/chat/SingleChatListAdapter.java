/*
 * Turns a view type into a row holder for the chat list. onCreateViewHolder tests the type's bit
 * flags in a fixed order: date, then loaders, then service, then incoming or outgoing. Bubbles go
 * to createBubble, which subclasses override to use other bubble holders while keeping every other
 * row kind. The loader row is built in code, and on each bind it shows or hides its spinner from
 * the element's visible flag.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.cell.ChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.ChatDateViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.service.ServiceChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.single.IncomingSingleChatCellViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.single.OutgoingSingleChatCellViewHolder;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatBottomOnDemandLoading;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatTopOnDemandLoading;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

/**
 * Rows of a single chat or a consultation: day headers, the two loader rows, server messages and
 * incoming or outgoing bubbles without sender pictures.
 */
public class SingleChatListAdapter extends ChatListViewAdapter {

    public SingleChatListAdapter(List<ChatElement> items, Activity activity, AllowActions allowActions) {
        super(items, activity, allowActions);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are bit sets, so the order of the tests decides when several bits are set. A
        // type with the date bit becomes a date row whatever else it carries, and only a type with
        // none of the date, loader or service bits reaches createBubble. For example, a type with
        // both SERVICE and INCOMING set gives a service row, not an incoming bubble.
        if ((viewType & ChatCellViewHolder.MESSAGE_DATE) != 0)
            return createDateViewHolder(parent);
        // Both loaders share one holder class; bind tells them apart by the class of the element.
        if ((viewType & (ChatCellViewHolder.TOP_ON_DEMAND_LOADING_CELL | ChatCellViewHolder.BOTTOM_ON_DEMAND_LOADING_CELL)) != 0)
            return new OnDemandLoadingViewHolder(activity);
        if ((viewType & ChatCellViewHolder.SERVICE) != 0)
            return ServiceChatCellViewHolder.from(activity, parent, viewType, allowActions);
        // Incoming means only that the INCOMING bit is set; any bubble type without it is built as
        // outgoing.
        return createBubble(parent, viewType, (viewType & ChatCellViewHolder.INCOMING) != 0);
    }

    /**
     * A bubble of another user's message (incoming) or of the user's own.
     */
    protected ListViewHolder createBubble(ViewGroup parent, int viewType, boolean incoming) {
        if (incoming)
            return IncomingSingleChatCellViewHolder.from(activity, parent, viewType, allowActions);
        return OutgoingSingleChatCellViewHolder.from(activity, parent, viewType, allowActions);
    }

    /**
     * Static because it needs nothing from the adapter. The layout params are replaced with
     * full-width RecyclerView params, so the header spans the list whatever params inflation
     * produced.
     */
    private static ChatDateViewHolder createDateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_cell_date, parent, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ChatDateViewHolder(view);
    }

    /**
     * Row of the top or bottom loader: a small spinner while the loader is visible, nothing
     * otherwise.
     */
    private static class OnDemandLoadingViewHolder extends ChatCellViewHolder {
        private final ProgressBar progressBar;

        OnDemandLoadingViewHolder(Activity activity) {
            super(new FrameLayout(activity));
            // The FrameLayout is built in code rather than inflated, so it gets RecyclerView
            // params here. Full width with wrapped height lets the spinner sit centred across the
            // row.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressBar = new ProgressBar(activity);
            // The spinner is 28 dp square and centred, with 4 dp above and below, so a visible
            // loader row is 36 dp tall.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AndroidUtilities.dp(28), AndroidUtilities.dp(28), Gravity.CENTER);
            lp.setMargins(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
            ((FrameLayout) itemView).addView(progressBar, lp);
        }

        @Override
        public void bind(ChatElement chatElement) {
            boolean visible;
            // Any element that is not a ChatTopOnDemandLoading is cast to
            // ChatBottomOnDemandLoading, so this holder may only receive the two loader elements;
            // any other type throws ClassCastException.
            if (chatElement instanceof ChatTopOnDemandLoading)
                visible = ((ChatTopOnDemandLoading) chatElement).visible;
            else
                visible = ((ChatBottomOnDemandLoading) chatElement).visible;
            // GONE rather than INVISIBLE, so a hidden loader takes no height and the row shrinks
            // to nothing.
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
