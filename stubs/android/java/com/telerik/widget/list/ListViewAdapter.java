/*
 * Stand-in for the Telerik list widgets' ListViewAdapter (com.telerik.widget.list, a commercial
 * library that is not served): a RecyclerView adapter over the caller's own list (kept by
 * reference, so the caller may change the list and then notify), with add/remove that notify the
 * list, and notifyLoadingFinished, which ends a load-on-demand round of every RadListView showing
 * this adapter.
 */
package com.telerik.widget.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewAdapter extends RecyclerView.Adapter<ListViewHolder> {

    private List items;
    private final List<RadListView> listViews = new ArrayList<>();

    public ListViewAdapter(List items) {
        this.items = items;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public Object getItem(long id) {
        int position = getPosition(id);
        return position < 0 ? null : items.get(position);
    }

    public int getPosition(Object searchItem) {
        return items.indexOf(searchItem);
    }

    public int getPosition(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (getItemId(items.get(i)) == id)
                return i;
        }
        return -1;
    }

    /**
     * An item's id follows its equality: equal items have the same id.
     */
    public long getItemId(Object item) {
        return item.hashCode();
    }

    /**
     * A subclass that binds its rows itself but makes no holders (ChatListViewAdapter) gets a
     * plain text row per item here.
     */
    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ListViewTextHolder(view, android.R.id.text1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void add(Object item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void add(int index, Object item) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    public boolean remove(Object item) {
        int index = items.indexOf(item);
        if (index < 0)
            return false;
        items.remove(index);
        notifyItemRemoved(index);
        return true;
    }

    public Object remove(int index) {
        Object removed = items.remove(index);
        notifyItemRemoved(index);
        return removed;
    }

    /**
     * Tells the lists showing this adapter that the items asked for by load on demand have
     * arrived, so that the next end of the list may ask again.
     */
    public void notifyLoadingFinished() {
        for (RadListView listView : new ArrayList<>(listViews)) {
            listView.onLoadingFinished();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView instanceof RadListView)
            listViews.add((RadListView) recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        listViews.remove(recyclerView);
    }
}
