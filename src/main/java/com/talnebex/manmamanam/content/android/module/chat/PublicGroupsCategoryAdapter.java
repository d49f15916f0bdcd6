/*
 * Binds each PublicGroupsCategory to a folding-cell row showing its name, description, group and
 * online counts (through Utils.persianNumbers), its cover image twice, and a horizontal list of
 * its groups. One overlay color per bind tints the sidebar, texts, overlay view and second cover.
 * The fold state is kept in the entity's isExpanded flag, so it survives view recycling. A click
 * toggles both the cell and the flag. A row's existing GroupAdapter is reused when it already
 * holds the same groups.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.foldingcell.FoldingCell;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;

import java.util.List;
import java.util.Random;

public class PublicGroupsCategoryAdapter extends ArrayAdapter<PublicGroupsCategory> {
    Context context;
    /**
     * Seeded with the clock; it supplies the fallback color passed to parseHexColor, and a new
     * color is drawn on every getView call.
     */
    Random random = new Random(System.currentTimeMillis());

    public PublicGroupsCategoryAdapter(Context context, List<PublicGroupsCategory> resource) {
        super(context, 0, resource);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PublicGroupsCategory publicGroupsCategory = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_category_item, parent, false);

        TextView cTitle = (TextView) convertView.findViewById(R.id.chatCategoryTitle);
        final ImageView coverImage = (ImageView) convertView.findViewById(R.id.coverPhoto);
        final ImageView coverImage2 = (ImageView) convertView.findViewById(R.id.coverPhoto2);
        final FoldingCell fc = (FoldingCell) convertView.findViewById(R.id.folding_cell);

        View overlay = convertView.findViewById(R.id.overlay);

        View sideBar = convertView.findViewById(R.id.sideBar);

        TextView sideTitle = (TextView) convertView.findViewById(R.id.sideTitle);
        TextView categoryDscTxt = (TextView) convertView.findViewById(R.id.categoryDsc);
        TextView groupCount = (TextView) convertView.findViewById(R.id.groupCount);
        TextView totalOnlineCount = (TextView) convertView.findViewById(R.id.totalOnlineCount);
        final RecyclerView groupList = (RecyclerView) convertView.findViewById(R.id.groupList);


        // A recycled convertView still shows the previous item's fold state, so the entity's flag
        // is applied on every bind.
        if (publicGroupsCategory.isExpanded)
            fc.unfold(true);
        else
            fc.fold(true);


        cTitle.setText(publicGroupsCategory.Name);
        // Alpha 180, red 140 to 219 (nextInt(80) gives 0..79, plus 140), green and blue 0 to 199.
        int randomColor = Color.argb(180, random.nextInt(80) + 140, random.nextInt(200), random.nextInt(200));
        // The two colors come from the same Overlay and fallback and differ only in the suffix
        // argument: overlayColor for sidebar and text, overlayColorTransparent for the overlay and
        // the cover tint.
        final int overlayColor = PageAdapter.parseHexColor(publicGroupsCategory.Overlay, randomColor, "ff");
        final int overlayColorTransparent = PageAdapter.parseHexColor(publicGroupsCategory.Overlay, randomColor, "a0");
        overlay.setBackgroundColor(overlayColorTransparent);
        sideBar.setBackgroundColor(overlayColor);
        cTitle.setTextColor(overlayColor);
        sideTitle.setText(String.format("#%s", publicGroupsCategory.Name));
        groupCount.setText(Utils.persianNumbers(String.valueOf(publicGroupsCategory.Groups.size())));
        groupCount.setTextColor(overlayColor);
        totalOnlineCount.setTextColor(overlayColor);
        totalOnlineCount.setText(Utils.persianNumbers(String.valueOf(publicGroupsCategory.OnlineUsers)));
        categoryDscTxt.setText(publicGroupsCategory.Description);

        //folding
        fc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped right after the toggle so that a later rebind of this item
                // restores the same fold state.
                fc.toggle(false);
                publicGroupsCategory.isExpanded = !publicGroupsCategory.isExpanded;
            }
        });

        MediaController.getInstance().loadImage(coverImage, publicGroupsCategory.Cover);
        // The second cover is loaded in a Runnable posted to the application handler, with its
        // tint applied right after that load call.
        ApplicationContext.applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaController.getInstance().loadImage(coverImage2, publicGroupsCategory.Cover);
                coverImage2.setColorFilter(overlayColorTransparent);
            }
        });

        GroupAdapter adapter = (GroupAdapter) groupList.getAdapter();
        // The recycled RecyclerView keeps its adapter; if that adapter's items match the groups
        // element by element, it is only refreshed. Otherwise a new horizontal, reversed layout
        // manager and a new adapter are installed.
        if (adapter != null && equals(adapter.getItems(), publicGroupsCategory.Groups)) {
            adapter.notifyDataSetChanged();
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
            groupList.setLayoutManager(layoutManager);
            adapter = new GroupAdapter(publicGroupsCategory.Groups);
            groupList.setAdapter(adapter);
        }


        return convertView;
    }

    /**
     * Returns true only when both lists have the same size and each pair at the same index is
     * equal by o1.equals(o2), so order matters. Two empty lists are equal.
     */
    private boolean equals(List l1, List l2) {
        boolean equal = false;
        if (l1.size() == l2.size()) {
            equal = true;
            for (int i = 0, l1Size = l1.size(); i < l1Size; i++) {
                Object o1 = l1.get(i);
                Object o2 = l2.get(i);
                if (!o1.equals(o2)) {
                    equal = false;
                    break;
                }
            }
        }

        return equal;
    }
}
