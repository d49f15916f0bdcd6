/*
 * Stand-in for the Telerik list widgets' LoadOnDemandBehavior (com.telerik.widget.list, a
 * commercial library that is not served): while enabled, asks its listeners for more items once
 * the list has scrolled to within maxRemainingItems of its last item, then waits until the adapter
 * calls notifyLoadingFinished before it asks again. Callers use the automatic mode only (no
 * "load more" button).
 */
package com.telerik.widget.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LoadOnDemandBehavior extends ListViewBehavior {

    public enum LoadOnDemandMode {
        AUTOMATIC
    }

    public interface LoadOnDemandListener {
        void onLoadStarted();

        void onLoadFinished();
    }

    private final List<LoadOnDemandListener> listeners = new ArrayList<>();
    private LoadOnDemandMode mode = LoadOnDemandMode.AUTOMATIC;
    private int maxRemainingItems = 0;
    private boolean enabled = true;
    private boolean loading;

    public void setMode(LoadOnDemandMode mode) {
        this.mode = mode;
    }

    public void addListener(LoadOnDemandListener listener) {
        listeners.add(listener);
    }

    public void setMaxRemainingItems(int maxRemainingItems) {
        this.maxRemainingItems = maxRemainingItems;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The first items are the caller's own load; only a list that already shows items asks for
     * more.
     */
    @Override
    void onScrolled(int dx, int dy) {
        RadListView listView = getOwner();
        if (!enabled || loading || mode != LoadOnDemandMode.AUTOMATIC)
            return;
        RecyclerView.Adapter adapter = listView.getAdapter();
        RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
        if (adapter == null || adapter.getItemCount() == 0 || !(layoutManager instanceof LinearLayoutManager))
            return;
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (lastVisible == RecyclerView.NO_POSITION)
            return;
        if (adapter.getItemCount() - 1 - lastVisible <= maxRemainingItems) {
            loading = true;
            for (LoadOnDemandListener listener : new ArrayList<>(listeners)) {
                listener.onLoadStarted();
            }
        }
    }

    @Override
    void onLoadingFinished() {
        if (!loading)
            return;
        loading = false;
        for (LoadOnDemandListener listener : new ArrayList<>(listeners)) {
            listener.onLoadFinished();
        }
    }
}
