/*
 * Stand-in for the Telerik RadListView (com.telerik.widget.list, a commercial library that is not
 * served): a support-library RecyclerView with a vertical LinearLayoutManager unless the layout
 * names another, behaviours added with addBehavior (LoadOnDemandBehavior, SwipeRefreshBehavior),
 * item click and long-click listeners by adapter position, scrollToEnd, and an empty-content view.
 */
package com.telerik.widget.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RadListView extends RecyclerView {

    public interface ItemClickListener {
        void onItemClick(int itemIndex, MotionEvent e);

        void onItemLongClick(int itemIndex, MotionEvent e);
    }

    private final List<ListViewBehavior> behaviors = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private View emptyContent;

    public RadListView(Context context) {
        this(context, null);
    }

    public RadListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getLayoutManager() == null)
            setLayoutManager(new LinearLayoutManager(context));
    }

    public void addBehavior(ListViewBehavior behavior) {
        behaviors.add(behavior);
        behavior.onAttached(this);
    }

    /**
     * No caller gives its own empty content; the list keeps a blank view in its place that
     * callers hide while they load.
     */
    public View getEmptyContent() {
        if (emptyContent == null)
            emptyContent = new View(getContext());
        return emptyContent;
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (itemClickListeners.isEmpty())
            addOnItemTouchListener(new ItemTouchDispatcher());
        itemClickListeners.add(listener);
    }

    public void scrollToEnd() {
        Adapter adapter = getAdapter();
        if (adapter != null && adapter.getItemCount() > 0)
            super.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        for (ListViewBehavior behavior : new ArrayList<>(behaviors)) {
            behavior.onScrolled(dx, dy);
        }
    }

    void onLoadingFinished() {
        for (ListViewBehavior behavior : new ArrayList<>(behaviors)) {
            behavior.onLoadingFinished();
        }
    }

    private void dispatchItemClick(MotionEvent e, boolean longClick) {
        View child = findChildViewUnder(e.getX(), e.getY());
        if (child == null)
            return;
        int position = getChildAdapterPosition(child);
        if (position == NO_POSITION)
            return;
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            if (longClick)
                listener.onItemLongClick(position, e);
            else
                listener.onItemClick(position, e);
        }
    }

    /**
     * Watches the touches that reach the list without taking them, so that the rows' own views
     * still get their clicks.
     */
    private class ItemTouchDispatcher extends SimpleOnItemTouchListener {
        private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                dispatchItemClick(e, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                dispatchItemClick(e, true);
            }
        });

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            gestureDetector.onTouchEvent(e);
            return false;
        }
    }
}
