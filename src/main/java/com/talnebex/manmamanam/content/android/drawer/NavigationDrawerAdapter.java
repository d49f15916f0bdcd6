/*
 * Binds each NavigationDrawerItem to a row from the navigation_drawer_item layout, showing its
 * text and icon and tinting the icon with the item's main color. The label uses the app's main
 * color when the item equals selectedItem and black otherwise. selectedItem is only read while a
 * row is bound, so a new selection shows once the list redraws its rows.
 */
package com.talnebex.manmamanam.content.android.drawer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.R;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {
    /**
     * Compared with equals() against each bound item, so a different instance with equal content
     * also counts as selected; null leaves every label black.
     */
    NavigationDrawerItem selectedItem;

    public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> objects) {
        // Resource and text view ids are 0 because getView builds every row itself and never
        // relies on ArrayAdapter's default view creation.
        super(context, 0, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The passed convertView is replaced by a fresh inflation on every call, so row views
            // are not recycled.
            convertView = inflater.inflate(R.layout.navigation_drawer_item, null);

        ImageView controlBadge = (ImageView) convertView.findViewById(R.id.nav_img);
        TextView controlName = (TextView) convertView.findViewById(R.id.nav_txt);
        NavigationDrawerItem item = getItem(position);
        controlName.setText(item.text);
        controlBadge.setImageResource(item.getIcon());
        // Both branches set a color, so a row never keeps the highlight from an earlier bind.
        if (selectedItem != null && selectedItem.equals(item))
            controlName.setTextColor(ContextCompat.getColor(getContext(),R.color.appMainColor));
        else
            controlName.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        controlBadge.setColorFilter(item.getMainColor(), PorterDuff.Mode.SRC_ATOP);

        return convertView;
    }
}
