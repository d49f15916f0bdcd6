/*
 * Shows one list section as a horizontal inner RadListView of large cover images. `create`
 * inflates the shared section layout. The constructor then gives the inner list an empty
 * SingleSectionListAdapter, a right-to-left horizontal layout manager and spacing. Each `bind`
 * runs the base header binding, pushes the section's items into that adapter and hides the divider
 * after the last section. The nested Item holder sizes its image from the screen width and span
 * count, loads the cover, and reports clicks to CallbackCenter with the bundle built by the
 * inherited `createBundle` chain.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageCategoryAdapter;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.LargeImageListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SmallDetailedListItem;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class LargeImageListSectionViewHolder extends ListSectionViewHolder<LargeImageListItem>
{
    /**
     * Width-to-height ratio of an item image: `Item.bind` computes height = width / RATIO, so a
     * 430 px width gives (int) 200.98 = 200 px.
     */
    public final static float RATIO = 2.139535f;
    private RadListView listView;

    public LargeImageListSectionViewHolder(View itemView, int viewType)
    {
        super(itemView);

        Context context = itemView.getContext();
        // Finds the inner list inside the inflated section layout; the rest of the constructor
        // configures it once per holder, and `bind` only swaps its data.
        listView = (RadListView) itemView.findViewById(R.id.pageList);

        List<SmallDetailedListItem> items = new ArrayList<>();
        // Starts with an empty list; `bind` replaces it with the section's items. The section's
        // view type is passed to the adapter with it.
        SingleSectionListAdapter listAdapter = new SingleSectionListAdapter(items, viewType);
        PageCategoryAdapter.RtlLinearLayoutManager layoutManager = new PageCategoryAdapter.RtlLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // Adds 8dp spacing between inner items using the grid section's decoration class; the
        // second argument is passed as it stands.
        listView.addItemDecoration(new GridListSectionViewHolder.SpacesItemDecoration(AndroidUtilities.dp(8), 2));
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(listAdapter);
    }

    public static LargeImageListSectionViewHolder create(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Uses the same `ls_vh` section layout as the row-topic section; only the inner list setup
        // differs.
        View itemView = layoutInflater.inflate(R.layout.ls_vh, parent, false);
        return new LargeImageListSectionViewHolder(itemView, viewType);
    }

    @Override
    public void bind(ListSection<LargeImageListItem> section, int sectionCount, int sectionPos)
    {
        super.bind(section, sectionCount, sectionPos);
        SingleSectionListAdapter adapter = (SingleSectionListAdapter) listView.getAdapter();
        // A recycled holder may receive a different section, so the items are replaced when the
        // lists are not equal. When the same items are rebound, the adapter is only told to
        // redraw.
        if (!adapter.getItems().equals(section.Items))
            adapter.setItems(section.Items);
        else
            adapter.notifyDataSetChanged();
        // The layout may have no divider, so it is null-checked. Only the last section hides it:
        // with 5 sections, the one at position 4 gets GONE and positions 0–3 get VISIBLE.
        if(divider != null)
        {
            if (sectionCount - 1 == sectionPos)
                divider.setVisibility(View.GONE);
            else
                divider.setVisibility(View.VISIBLE);
        }
    }

    public static class Item extends ListSectionViewHolder.TitleItem<LargeImageListItem>
    {
        public ImageView itemImage;
        public View itemView;

        public Item(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
        }

        public static Item create(ViewGroup parent)
        {
            Context context = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View itemView = layoutInflater.inflate(R.layout.ls_vh_large_image, parent, false);
            return new Item(itemView);
        }

        /**
         * Called for each inner item. It replaces the click listener so the click captures this
         * item, then sizes and loads the image.
         */
        public void bind(final LargeImageListItem item)
        {
            super.bind(item);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = createBundle(item);
                    // Sends the item's own Action together with a bundle of ACTION_DATA and the
                    // title, built by `TitleItem.createBundle`.
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, item.Action, bundle);
                }
            });

            int spanCount = itemImage.getContext().getResources().getInteger(R.integer.gridSpanCount);
            // Width is the screen width divided by 0.9 × span count. For a 1080 px screen and a
            // span count of 2: 1080 / 1.8 = 600 px, and the height is 600 / RATIO = 280 px after
            // the int cast.
            int width = (int) (AndroidUtilities.getScreenWidth() / (0.9f * spanCount));
            int height = (int) (width / LargeImageListSectionViewHolder.RATIO);
            ViewGroup.LayoutParams params = itemImage.getLayoutParams();
            params.width = width;
            params.height = height;
            // The layout params are reassigned so the new size takes effect before the cover is
            // loaded into the view.
            itemImage.setLayoutParams(params);

            MediaController.getInstance().loadImage(itemImage, item.Cover);
        }
    }
}
