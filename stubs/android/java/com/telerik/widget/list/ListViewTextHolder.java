/*
 * Stand-in for the Telerik list widgets' ListViewTextHolder (com.telerik.widget.list, a commercial
 * library that is not served): a view holder that keeps the row's text view.
 */
package com.telerik.widget.list;

import android.view.View;
import android.widget.TextView;

public class ListViewTextHolder extends ListViewHolder {

    public TextView textView;

    public ListViewTextHolder(View itemView, int textViewId) {
        super(itemView);
        textView = (TextView) itemView.findViewById(textViewId);
    }
}
