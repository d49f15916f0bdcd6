/*
 * Stand-in for the Telerik list widgets' SwipeRefreshBehavior (com.telerik.widget.list, a
 * commercial library that is not served): pull-to-refresh handed on to the support library's
 * SwipeRefreshLayout. When added, it puts a SwipeRefreshLayout in the list's place in its parent
 * (with the list's layout params) and the list inside it; a pull at the top shows the spinner and
 * asks the listeners to refresh, and endRefresh hides the spinner.
 */
package com.telerik.widget.list;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SwipeRefreshBehavior extends ListViewBehavior {

    public interface SwipeRefreshListener {
        void onRefreshRequested();
    }

    private final List<SwipeRefreshListener> listeners = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    public void addListener(SwipeRefreshListener listener) {
        listeners.add(listener);
    }

    /**
     * SwipeRefreshLayout always animates the spinner away, so animate changes nothing.
     */
    public void endRefresh(boolean animate) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    void onAttached(final RadListView listView) {
        super.onAttached(listView);
        if (listView.getParent() instanceof ViewGroup) {
            wrap(listView);
        } else {
            // Not in a layout yet: wrap once it has been placed in one.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefreshLayout == null && listView.getParent() instanceof ViewGroup)
                        wrap(listView);
                }
            });
        }
    }

    private void wrap(RadListView listView) {
        ViewGroup parent = (ViewGroup) listView.getParent();
        int index = parent.indexOfChild(listView);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        parent.removeViewAt(index);
        swipeRefreshLayout = new SwipeRefreshLayout(listView.getContext());
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(swipeRefreshLayout, index, params);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                for (SwipeRefreshListener listener : new ArrayList<>(listeners)) {
                    listener.onRefreshRequested();
                }
            }
        });
    }
}
