/*
 * Shows a section's items as a right-to-left grid inside a RadListView, with the column count
 * taken from the gridSpanCount resource and 4 dp spacing. bind passes the section's items to the
 * inner adapter. Item binds each cell's cover, title and click, and shows a corner badge taken
 * from the item's Elements. The click forwards the item's Action, a bundle and its Elements to
 * CallbackCenter.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.labelview.CLabelTextView;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.GridListItem;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SmallDetailedListItem;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class GridListSectionViewHolder extends ListSectionViewHolder<GridListItem>
{
    private RadListView listView;

    public GridListSectionViewHolder(View itemView, int itemType)
    {
        super(itemView);

        Context context = itemView.getContext();
        listView = (RadListView) itemView.findViewById(R.id.pageList);

        List<SmallDetailedListItem> items = new ArrayList<>();
        // The grid starts with an empty list; bind supplies the items.
        SingleSectionListAdapter listAdapter = new SingleSectionListAdapter(items, itemType);
        int spanCount = context.getResources().getInteger(R.integer.gridSpanCount);
        GridLayoutManager lm = new RtlGridLayoutManager(context, spanCount);
        listView.setHasFixedSize(true);
        int space = AndroidUtilities.dp(4);
        listView.addItemDecoration(new SpacesItemDecoration(space, spanCount));
        // Each item also gets 4 dp on every side. Gaps between columns are therefore 4 + 4 = 8 dp,
        // and the outer edges get 4 dp of padding plus 4 dp of offset, also 8 dp.
        listView.setPadding(space, 0, space, 0);
        listView.setLayoutManager(lm);
        listView.setAdapter(listAdapter);
    }

    public static GridListSectionViewHolder create(ViewGroup parent, int itemType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View rootView = inflater.inflate(R.layout.ls_vh, parent, false);
        return new GridListSectionViewHolder(rootView, itemType);
    }

    @Override
    public void bind(ListSection<GridListItem> section, int itemCount, int position)
    {
        super.bind(section, itemCount, position);
        SingleSectionListAdapter adapter = (SingleSectionListAdapter) listView.getAdapter();
        // New content replaces the adapter's items, while equal content only redraws the cells.
        if (!adapter.getItems().equals(section.Items))
        {
            adapter.setItems(section.Items);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Forces right-to-left layout whatever the locale, so the first item fills the rightmost
     * column.
     */
    public static class RtlGridLayoutManager extends GridLayoutManager
    {
        public RtlGridLayoutManager(Context context, int spanCount)
        {
            super(context, spanCount);
        }

        @Override
        protected boolean isLayoutRTL()
        {
            return true;
        }
    }

    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration
    {
        private int spanCount;
        private int leftSpace;
        private int rightSpace;
        private int topSpace;
        private int bottomSpace;

        public SpacesItemDecoration(int space, int spanCount)
        {
            this(space, space, spanCount);
        }

        public SpacesItemDecoration(int horizontalSpace, int verticalSpace, int spanCount)
        {
            this(horizontalSpace, horizontalSpace, verticalSpace, verticalSpace, spanCount);
        }

        public SpacesItemDecoration(int leftSpace, int rightSpace, int topSpace, int bottomSpace, int spanCount)
        {
            this.spanCount = spanCount;
            this.leftSpace = leftSpace;
            this.rightSpace = rightSpace;
            this.topSpace = topSpace;
            this.bottomSpace = bottomSpace;
        }

        /**
         * Every item gets the same four offsets regardless of its position in the grid.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            outRect.bottom = bottomSpace;
            outRect.top = topSpace;
            outRect.left = leftSpace;
            outRect.right = rightSpace;
        }
    }

    public static class Item extends ListSectionViewHolder.TitleItem<GridListItem>
    {
        public ImageView itemImage;
        public TextView itemTitle;
        public View itemV;

        public CLabelTextView itemBadge;


        public Item(View itemView)
        {
            super(itemView);
            this.itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
            this.itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
            this.itemV = itemView.findViewById(R.id.itemV);

            this.itemBadge = (CLabelTextView) itemView.findViewById(R.id.itemBadge);
        }

        public static Item create(ViewGroup parent)
        {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.ls_vh_grid, parent, false);
            return new Item(view);
        }

        @Override
        public void bind(final GridListItem item)
        {
            super.bind(item);

            MediaController.getInstance().loadImage(itemImage, item.Cover);
            itemTitle.setText(item.Title);

            itemV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = createBundle(item);
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, item.Action, bundle, item.Elements);
                }
            });

            // Type 2 always sets the badge, so a later type 2 overrides an earlier one. Type 3
            // applies only if no badge is set yet: elements of type [3, 2] end with the type 2
            // badge, and [2, 3] keep the type 2 badge. Type 1 changes nothing.
            boolean gotBadge = false;
            if (item.Elements != null && !item.Elements.isEmpty())
                for (int i = 0; i < item.Elements.size(); i++)
                {
                    ListItem.Element element = item.Elements.get(i);
                    if (element.Type == 2)
                    {
                        gotBadge = true;
                        itemBadge.setLabelText(element.Title);
                        itemBadge.setLabelTextColor(PageAdapter.parseHexColor(element.Color, Color.WHITE, "ff"));
                        // The second argument differs by type: opaque grey for type 2 and opaque
                        // dark red for type 3.
                        itemBadge.setLabelBackgroundColor(PageAdapter.parseHexColor(element.BgColor, 0xFFAAAAAA, "ff"));

                    } else if (!gotBadge && element.Type == 3)
                    {
                        gotBadge = true;
                        itemBadge.setLabelText(element.Title);
                        itemBadge.setLabelTextColor(PageAdapter.parseHexColor(element.Color, Color.WHITE, "ff"));
                        itemBadge.setLabelBackgroundColor(PageAdapter.parseHexColor(element.BgColor, 0xFFAA0000, "ff"));
                    }else if(element.Type == 1)
                    {
                    }
                }
            // Visibility is set on every bind, so a recycled cell never keeps the badge from an
            // earlier item.
            if (gotBadge)
            {
                itemBadge.setVisibility(View.VISIBLE);
            } else
            {
                itemBadge.setVisibility(View.GONE);
            }
        }
    }
}
