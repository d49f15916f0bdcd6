/*
 * Stand-in for the Telerik list widgets' ListViewDataSourceAdapter (com.telerik.widget.list, a
 * commercial library that is not served): an adapter whose subclass creates and binds rows by item
 * rather than by position. Group header rows come only from grouping the items by a key, which
 * no caller sets up, so the group holder methods are declared for the subclass to give but the
 * list shows items only.
 */
package com.telerik.widget.list;

import android.view.ViewGroup;

import java.util.List;

public abstract class ListViewDataSourceAdapter extends ListViewAdapter {

    public ListViewDataSourceAdapter(List items) {
        super(items);
    }

    public abstract ListViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(ListViewHolder viewHolder, Object item);

    public abstract ListViewHolder onCreateGroupViewHolder(ViewGroup groupViewParent, int groupViewType);

    public abstract void onBindGroupViewHolder(ListViewHolder viewHolder, Object groupKey);

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        onBindItemViewHolder(holder, getItem(position));
    }
}
