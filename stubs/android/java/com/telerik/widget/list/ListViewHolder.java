/*
 * Stand-in for the Telerik list widgets' ListViewHolder (com.telerik.widget.list, a commercial
 * library that is not served): a plain RecyclerView view holder.
 */
package com.telerik.widget.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListViewHolder extends RecyclerView.ViewHolder {

    public ListViewHolder(View itemView) {
        super(itemView);
    }
}
