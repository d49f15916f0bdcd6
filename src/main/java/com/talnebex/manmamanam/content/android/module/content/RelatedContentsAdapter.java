package com.talnebex.manmamanam.content.android.module.content;

import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

/**
 * The related contents under a content page, in a horizontal strip. Cells are bound as in the
 * content lists but take four fifths of the screen width, so the next one shows at the side.
 */
public class RelatedContentsAdapter extends ContentListAdapter {

    public RelatedContentsAdapter(List data) {
        super(data);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ListViewHolder holder = super.onCreateViewHolder(parent, viewType);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        lp.width = AndroidUtilities.getScreenWidth() * 4 / 5;
        holder.itemView.setLayoutParams(lp);
        return holder;
    }
}
