/*
 * Turns a RadListView into a chat list that tracks a navigated-to message, a floating jump button
 * and which items are on screen. A single scroll listener, built once in init, hides or shows the
 * button by scroll direction and clears the navigated message's highlight once the user really
 * scrolls. The same listener reports changes in first and last visible positions to registered
 * listeners and keeps endOfList current. scrollToPosition and scrollToEnd share the navigated
 * position and flag with that listener, and scrollToEnd feeds its own jump into the listener by
 * hand.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.module.chat.widgets.ChatFloatingActionButton;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class ChatListView extends RadListView {
    ChatListViewAdapter chatListViewAdapter;
    /**
     * Minimum vertical scroll delta in pixels (18 dp) that onScrolled needs before it shows or
     * hides the button.
     */
    int scrollFabThreshold;
    private RecyclerView.OnScrollListener onScrollListener;
    private int navigatedPos;
    private List<ItemVisibilityChangedListener> visibilityChangedListeners = new ArrayList<>();
    private boolean forceShowFab  = false ;
    /**
     * True while the last visible item is within the final two; the button is shown on downward
     * scrolls only while this is false.
     */
    private boolean endOfList  = true ;
    /**
     * Set while navigatedPos holds a message highlighted by scrollToPosition; cleared by the next
     * scrollToPosition, by scrollToEnd or by a scroll of more than 5 pixels.
     */
    private boolean isNavigated  = false ;
    protected boolean isAutoScrollEnable = true;
    public boolean initiated  = false ;

    public ChatListView(Context context) {
        super(context);
        init();
    }
    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ChatListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        mFab = new ChatFloatingActionButton(context);
    }
    private ChatFloatingActionButton mFab;
    /**
     * Replaces the button that the scroll logic shows and hides; only the three-argument
     * constructor creates one itself, so with the other two constructors this has to run before
     * any scroll or navigation.
     */
    public void attachFab(ChatFloatingActionButton fab){
        mFab = fab ;
    }

    public void setForceShowFab(boolean forceShowFab) {

        this.forceShowFab = forceShowFab;
    }

    public void setEndOfList(boolean endOfList) {
        // With auto-scroll disabled endOfList is always stored as false, so isEndOfList never
        // reports the bottom.
        if(isAutoScrollEnable)
            this.endOfList = endOfList;
        else
        {
            this.endOfList = false;
        }
    }
    public boolean isEndOfList() {
        return endOfList;
    }
    public void setNavigatedPos(int navigatedPos)
    {
        this.navigatedPos = navigatedPos ;
    }

    @Override
    public void scrollToPosition(int position) {

        // Clear the highlight left by an earlier navigation before moving it, so the earlier
        // message does not stay highlighted.
        if(isNavigated && chatListViewAdapter != null )
        {
            ChatElement item = (ChatElement) chatListViewAdapter.getItem(navigatedPos);
            if( item instanceof ChatMessage)
            {
                ChatMessage msgNavigatedFrom = (ChatMessage) item;
                msgNavigatedFrom.setHighlighted(false);
                getAdapter().notifyItemChanged(navigatedPos);
            }
            isNavigated = false ;
        }
        // From here on the adapter is read directly, so navigation requires setAdapter to have
        // run.
        setNavigatedPos(position);
        super.scrollToPosition(navigatedPos);
        // The 1-pixel nudge and return end where they started, and their dy of plus or minus 1
        // stays within the 5-pixel band that onScrolled treats as no real scroll, so they do not
        // clear the highlight set below.
        super.smoothScrollBy(0,1);
        super.smoothScrollBy(0,-1);
        if (chatListViewAdapter.getItem(navigatedPos) instanceof ChatMessage)
            ((ChatMessage)chatListViewAdapter.getItem(navigatedPos)).setHighlighted(true);
        getAdapter().notifyItemChanged(navigatedPos);
        // The button is shown after every navigation, whatever endOfList says, so the user can
        // jump back down.
        mFab.show();
        isNavigated = true ;

    }

    @Override
    public void scrollToEnd() {

        if(isNavigated && chatListViewAdapter != null ) {
            ChatElement item = (ChatElement) chatListViewAdapter.getItem(navigatedPos);
            if( item instanceof ChatMessage) {
                ChatMessage msgNavigatedFrom = (ChatMessage) item;
                msgNavigatedFrom.setHighlighted(false);
                getAdapter().notifyItemChanged(navigatedPos);
            }
            isNavigated = false ;
        }
        isNavigated = false ;
        if(mFab.isShown())
            mFab.hide();
        // Scroll offsets are sampled around the jump and their difference is passed to the
        // listener, so its button, visibility and end-of-list logic also runs for this jump.
        int beforeX = getScrollX();
        int beforeY = getScrollY();
        super.scrollToEnd();
        int afterX = getScrollX();
        int afterY = getScrollY();
        // report the jump to the scroll listener
        onScrollListener.onScrolled(this,afterX - beforeX, afterY - beforeY);
        // Marks the end as reached, though setEndOfList still stores false when auto-scroll is
        // off.
        setEndOfList(true);
    }

    private void init(){

        // Guard so the settings and the listener are applied once per view even if init runs
        // again.
        if(!initiated)
        {
            scrollFabThreshold = AndroidUtilities.dp(18);
            initiated = true ;
            // Read before setEndOfList below, which depends on it.
            isAutoScrollEnable = UserConfig.chatSettings.isAutoScrollEnable;
            setEndOfList(true);
            ItemAnimator itemAnimator = getItemAnimator();
            // Turning off change animations keeps the notifyItemChanged calls used for
            // highlighting from cross-fading the cell.
            if(itemAnimator instanceof SimpleItemAnimator)
            {
                ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);

            }
            // The list must use a LinearLayoutManager or this cast fails; the listener asks it for
            // visible positions.
            final LinearLayoutManager layoutManager =(LinearLayoutManager) getLayoutManager();
            onScrollListener = new OnScrollListener() {

                // Last reported positions, starting at 0; listeners are told only when a new
                // position that is not -1 differs from these, so an initial position of 0 is never
                // reported.
                int first;
                int last;
                int firstComp;
                int lastComp;
                int lastBindingCell  = -1;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Upward movement beyond the threshold hides the button unless it is forced to
                    // stay; downward movement beyond it shows the button when not at the end.
                    if(dy < -scrollFabThreshold && !forceShowFab) {
                        if (mFab.isShown())
                            mFab.hide();
                    }
                    else if(dy > scrollFabThreshold && !endOfList)
                        mFab.show();

                    if(isNavigated && chatListViewAdapter != null ) {
                        final ChatElement item = (ChatElement) chatListViewAdapter.getItem(navigatedPos);
                        // a real scroll removes the highlight of the navigated message
                        if((dy > 5 || dy < -5) && item instanceof ChatMessage) {
                            ChatMessage chatMessage = ((ChatMessage) item);
                            chatMessage.setHighlighted(false);
                            // The change notification is posted so it runs after this scroll
                            // callback instead of inside it; isNavigated is cleared at once so
                            // later callbacks do not repeat this.
                            ApplicationContext.applicationHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getAdapter().notifyItemChanged(navigatedPos);
                                }
                            });
                            isNavigated = false;
                        }
                    }
                    if(dy != 0) {
                        // Tracking runs only with a ChatListViewAdapter and a nonzero vertical
                        // delta, so horizontal-only scrolls leave positions and endOfList
                        // untouched.
                        if (getAdapter() instanceof ChatListViewAdapter) {
                            int newFirstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                            if(newFirstCompletelyVisible != -1 && newFirstCompletelyVisible != firstComp) {
                                firstComp = newFirstCompletelyVisible;
                                for (ItemVisibilityChangedListener listener :visibilityChangedListeners) {
                                    listener.firstCompletelyVisibleItemChanged(firstComp, dx, dy);
                                }
                            }
                            int newLastCompletelyVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                            if(newLastCompletelyVisible != -1 && newLastCompletelyVisible != lastComp) {
                                lastComp = newLastCompletelyVisible;
                                for (ItemVisibilityChangedListener listener :visibilityChangedListeners) {
                                    listener.lastCompletelyVisibleItemChanged(lastComp, dx, dy);
                                }

                            }
                            int newFirstVisible = layoutManager.findFirstVisibleItemPosition();
                            if(newFirstVisible != -1 && newFirstVisible != first) {
                                first = newFirstVisible;
                                for (ItemVisibilityChangedListener listener : visibilityChangedListeners) {
                                    listener.firstVisibleItemChanged(first, dx, dy);
                                }
                            }

                            int newLastVisible = layoutManager.findLastVisibleItemPosition();
                            if(newLastVisible != -1 && newLastVisible != last) {
                                last = newLastVisible;
                                for (ItemVisibilityChangedListener listener : visibilityChangedListeners) {
                                    listener.lastVisibleItemChanged(last, dx, dy);
                                }

                            }
                            // The end counts as reached when the last visible position falls
                            // within the final two items: with 50 items, 48 or 49 sets endOfList
                            // and hides the button, while 47 clears it. last keeps its old value
                            // when the layout manager returned -1.
                            if (last >= getAdapter().getItemCount() - 2)
                            {
                                setEndOfList(true);
                                if (mFab.isShown())
                                    mFab.hide();
                            }
                            else
                                setEndOfList(false);
                        }
                    }
                }
            };
            addOnScrollListener(onScrollListener);
        }
    }

    public void addVisibilityChangedListener(ItemVisibilityChangedListener listener) {
        visibilityChangedListeners.add(listener);
    }

    public void removeVisibilityChangedListener(ItemVisibilityChangedListener listener) {
        visibilityChangedListeners.remove(listener);
    }

    public void clearVisibilityChangedListeners() {
        this.visibilityChangedListeners.clear();
    }

    /**
     * Called by the scroll listener, each with the new position and the scroll delta that produced
     * it.
     */
    public interface ItemVisibilityChangedListener
    {
        void firstCompletelyVisibleItemChanged(int pos, int dx, int dy);
        void firstVisibleItemChanged(int pos, int dx, int dy);
        void lastCompletelyVisibleItemChanged(int pos, int dx, int dy);
        void lastVisibleItemChanged(int pos, int dx, int dy);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Any other adapter type fails this cast; navigation and the scroll listener read items
        // through the stored reference.
        this.chatListViewAdapter = (ChatListViewAdapter) adapter;
        super.setAdapter(chatListViewAdapter);
    }
}
