/*
 * Supplies chat elements to the list and picks a cell layout for each as a bit set of
 * ChatCellViewHolder flags. Every read or change of the item list goes through an override that
 * holds one private lock for that single call to the superclass. Binding hands each element to its
 * ChatCellViewHolder, and both binding and recycling record the holder's adapter position in
 * lastChangingCellIndex.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.app.Activity;

import com.talnebex.manmamanam.content.android.module.chat.cell.ChatCellViewHolder;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatBottomOnDemandLoading;
import com.talnebex.manmamanam.content.common.entity.ChatDate;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.ChatTopOnDemandLoading;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class ChatListViewAdapter extends ListViewAdapter {
    /**
     * Adapter position of the holder most recently bound or recycled; -1 until the first of those,
     * and getAdapterPosition can itself give -1 (RecyclerView.NO_POSITION) for a holder no longer
     * tied to an item.
     */
    int lastChangingCellIndex = -1 ;

    public int getLastChangingCellIndex() {
        return lastChangingCellIndex;
    }
    protected Activity activity ;
    protected AllowActions allowActions ;

    public ChatListViewAdapter(List<ChatElement> items, Activity activity, AllowActions allowActions) {
        super(items);
        this.activity = activity;
        this.allowActions = allowActions;
    }
    /**
     * Each override below holds this lock only for one superclass call, so a sequence such as
     * getItemCount followed by getItem is not atomic and another thread may change the list in
     * between.
     */
    private final Object lock = new Object();

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        // Every holder must be a ChatCellViewHolder and every item a ChatElement, or the casts
        // fail; the cell itself decides how to draw the element.
        lastChangingCellIndex = holder.getAdapterPosition();
        ChatElement element = (ChatElement) getItem(position);
        ChatCellViewHolder chatVH = (ChatCellViewHolder) holder;
        chatVH.bind(element);
    }
    @Override
    public void add(Object item) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            super.add(item);
        }
    }
    @Override
    public void add(int index, Object item) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            super.add(index, item);
        }
    }
    @Override
    public boolean remove(Object item) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            return super.remove(item);
        }
    }
    @Override
    public Object remove(int index) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            return super.remove(index);
        }
    }
    @Override
    public void setItems(List items) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            super.setItems(items);
        }
    }
    @Override
    public List getItems() {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            // The lock covers only this call, not any later use of the returned list.
            return super.getItems();
        }
    }
    @Override
    public Object getItem(long id) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            return super.getItem(id);
        }
    }
    @Override
    public Object getItem(int position) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            return super.getItem(position);
        }
    }
    @Override
    public int getPosition(long id) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            return super.getPosition(id);
        }
    }
    @Override
    public int getPosition(Object searchItem) {
        // Synchronize access to list with the adapter lock.
        synchronized (lock) {
            return super.getPosition(searchItem);
        }
    }
    @Override
    public long getItemId(Object item) {
        // Synchronize access to list with the adapter lock
        synchronized (lock) {
            return super.getItemId(item);
        }
    }
    @Override
    public int getItemCount() {
        // Synchronize access to list with the adapter lock
        synchronized (lock) {
            return super.getItemCount();
        }
    }

    @Override
    public void onViewRecycled(ListViewHolder holder) {
        // Recycling also updates lastChangingCellIndex, so it reflects whichever of bind or
        // recycle happened last.
        lastChangingCellIndex = holder.getAdapterPosition();
        super.onViewRecycled(holder);
    }
    // The view type is a bit set describing the element kind and its message features.
    @Override
    public int getItemViewType(int position) {
        ChatElement element = (ChatElement) getItem(position);
        // changedType starts at zero, so each clearing step leaves it unchanged and only the
        // setting steps add bits; within each group (kind, direction, origin kind, origin content,
        // body, rate, user role) at most one bit ends up set, and an element of none of the four
        // kinds yields 0.
        int changedType = 0;
        if (element instanceof ChatMessage)
        {
            changedType |= ChatCellViewHolder.CHAT_MESSAGE;
            changedType &= ~ChatCellViewHolder.MESSAGE_DATE;
            changedType &= ~ChatCellViewHolder.TOP_ON_DEMAND_LOADING_CELL;
            changedType &= ~ChatCellViewHolder.BOTTOM_ON_DEMAND_LOADING_CELL;
            ChatMessage chatMessage = (ChatMessage) element ;
            // Outgoing messages carry no direction bit; any sendingType other than OUTGOING or
            // INCOMING, null included, is treated as SERVICE.
            if(chatMessage.sendingType == ChatMessage.SendingType.OUTGOING) {
                changedType &= ~ChatCellViewHolder.INCOMING;
                changedType &= ~ChatCellViewHolder.SERVICE;
            }
            else if(chatMessage.sendingType == ChatMessage.SendingType.INCOMING) {
                changedType |= ChatCellViewHolder.INCOMING;
                changedType &= ~ChatCellViewHolder.SERVICE;
            }
            else
            {
                changedType &= ~ChatCellViewHolder.INCOMING;
                changedType |= ChatCellViewHolder.SERVICE;
            }

            if(chatMessage.origin == null)
            {
                changedType &= ~ChatCellViewHolder.FORWARDED;
                changedType &= ~ChatCellViewHolder.REPLIED;
            }
            else if(chatMessage.origin != null){
                // An origin whose originType is neither FORWARD nor REPLY gets neither bit, but
                // its content bits below still apply.
                if(chatMessage.originType == ChatMessage.MessageOriginType.FORWARD)
                {
                    changedType &= ~ChatCellViewHolder.REPLIED;
                    changedType |= ChatCellViewHolder.FORWARDED;
                }
                else if(chatMessage.originType == ChatMessage.MessageOriginType.REPLY)
                {
                    changedType &= ~ChatCellViewHolder.FORWARDED;
                    changedType |= ChatCellViewHolder.REPLIED;
                }
                if(chatMessage.origin.media != null)
                {
                    changedType &= ~ChatCellViewHolder.ORIGIN_TEXT;

                    // Media.Type is tested as a bit mask with voice checked first, so media
                    // flagged as both voice and image counts as voice, and media with neither bit
                    // adds no origin content bit.
                    if((chatMessage.origin.media.Type & Media.TYPE_VOICE) !=0)
                        changedType |= ChatCellViewHolder.ORIGIN_VOICE;
                    else if((chatMessage.origin.media.Type & Media.TYPE_IMAGE) !=0)
                        changedType |= ChatCellViewHolder.ORIGIN_IMAGE;
                }
                else
                {
                    changedType |= ChatCellViewHolder.ORIGIN_TEXT;
                    changedType &= ~ChatCellViewHolder.ORIGIN_IMAGE;
                }
            }

            if(chatMessage.media == null)
            {
                changedType &= ~ChatCellViewHolder.SIMPLE_IMAGE;
                changedType |= ChatCellViewHolder.SIMPLE_TEXT;
            }
            else
            {
                changedType &= ~ChatCellViewHolder.SIMPLE_TEXT;
                // Same precedence for the message's own media: voice over image, and neither bit
                // leaves the body without a SIMPLE flag, while null media gives SIMPLE_TEXT.
                if((chatMessage.media.Type & Media.TYPE_VOICE) !=0)
                    changedType |= ChatCellViewHolder.SIMPLE_VOICE;
                else if((chatMessage.media.Type & Media.TYPE_IMAGE) !=0)
                    changedType |= ChatCellViewHolder.SIMPLE_IMAGE;
            }

            // RATE marks RateChatMessage instances on top of their usual message bits, so rate
            // messages get view types of their own.
            if(chatMessage instanceof RateChatMessage)
            {
                changedType |= ChatCellViewHolder.RATE;
            }
            else
            {
                changedType &= ~ChatCellViewHolder.RATE;
            }
            if(chatMessage.userType == ChatMessage.UserType.GROUP_ADMIN) {
                changedType &= ~ChatCellViewHolder.EXPERT;
                changedType |= ChatCellViewHolder.GROUP_ADMIN;
            }
            else if(chatMessage.userType == ChatMessage.UserType.EXPERT) {
                changedType &= ~ChatCellViewHolder.GROUP_ADMIN;
                changedType |= ChatCellViewHolder.EXPERT;
            }
            else {
                changedType &= ~ChatCellViewHolder.GROUP_ADMIN;
                changedType &= ~ChatCellViewHolder.EXPERT;
            }

        }
        else if(element instanceof ChatDate)
        {
            // Dates and the two on-demand loading cells set only their kind bit.
            changedType &= ~ChatCellViewHolder.CHAT_MESSAGE;
            changedType |= ChatCellViewHolder.MESSAGE_DATE;
            changedType &= ~ChatCellViewHolder.TOP_ON_DEMAND_LOADING_CELL;
            changedType &= ~ChatCellViewHolder.BOTTOM_ON_DEMAND_LOADING_CELL;

        }
        else if(element instanceof ChatBottomOnDemandLoading)
        {
            changedType &= ~ChatCellViewHolder.CHAT_MESSAGE;
            changedType &= ~ChatCellViewHolder.MESSAGE_DATE;
            changedType &= ~ChatCellViewHolder.TOP_ON_DEMAND_LOADING_CELL;
            changedType |= ChatCellViewHolder.BOTTOM_ON_DEMAND_LOADING_CELL;

        }
        else if(element instanceof ChatTopOnDemandLoading)
        {
            changedType &= ~ChatCellViewHolder.CHAT_MESSAGE;
            changedType &= ~ChatCellViewHolder.MESSAGE_DATE;
            changedType |= ChatCellViewHolder.TOP_ON_DEMAND_LOADING_CELL;
            changedType &= ~ChatCellViewHolder.BOTTOM_ON_DEMAND_LOADING_CELL;

        }


        // Example: an incoming reply from an expert whose origin is text and whose own media is an
        // image returns CHAT_MESSAGE | INCOMING | REPLIED | ORIGIN_TEXT | SIMPLE_IMAGE | EXPERT.
        return changedType;
    }

}
