package com.talnebex.manmamanam.content.android.module.content;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.PageCategory;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The explore tab's rows: one per category, its name over a horizontal, right-to-left row of its
 * pages and topics (PageAdapter). The follow button of the first page of the first category is
 * the tutorial's target.
 */
public class PageCategoryAdapter extends ListViewAdapter {

    public PageCategoryAdapter(List<PageCategory> categories) {
        super(categories);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_vh, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder listViewHolder, int position) {
        CategoryViewHolder holder = (CategoryViewHolder) listViewHolder;
        PageCategory category = (PageCategory) getItem(position);
        holder.categoryName.setText(category.Name);
        List<Page> pages = category.Pages != null ? category.Pages : new ArrayList<Page>();
        holder.pageList.setAdapter(new PageAdapter(pages, position == 0));
    }

    static class CategoryViewHolder extends ListViewHolder {
        TextView categoryName;
        RadListView pageList;

        CategoryViewHolder(View view) {
            super(view);
            categoryName = (TextView) view.findViewById(R.id.categoryName);
            view.findViewById(R.id.categoryDescription).setVisibility(View.GONE);
            pageList = (RadListView) view.findViewById(R.id.pageList);
            pageList.setLayoutManager(new RtlLinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * Lays a horizontal list out from the right, as the app's right-to-left text reads, whatever
     * the device's layout direction. Vertical lists are not affected.
     */
    public static class RtlLinearLayoutManager extends LinearLayoutManager {
        public RtlLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        protected boolean isLayoutRTL() {
            return true;
        }
    }
}
