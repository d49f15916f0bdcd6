package com.talnebex.manmamanam.content.android.module.content;

import android.view.ViewGroup;

import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

/**
 * Grid of the intro topics offered at the first run. A tap on a cell toggles its selection and is
 * reported to the listener with the cell's position and new state.
 */
public class GridTopicListAdapter extends ListViewAdapter {

    public interface OnIntroTopicItemClickListener {
        void onItemClick(int position, boolean isSelected);
    }

    private OnIntroTopicItemClickListener onIntroTopicItemClickListener;

    public GridTopicListAdapter(List<IntroTopic> items, OnIntroTopicItemClickListener onIntroTopicItemClickListener) {
        super(items);
        this.onIntroTopicItemClickListener = onIntroTopicItemClickListener;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return GridTopicListViewHolder.create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        ((GridTopicListViewHolder) holder).bind((IntroTopic) getItem(position), position, onIntroTopicItemClickListener);
    }
}
