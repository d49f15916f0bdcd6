/*
 * Shows one list section as a RadListView whose rows are simple text links, each with an optional
 * badge. create builds the RadListView, gives it a SingleSectionListAdapter for the given viewType
 * and wraps it in the holder. bind first lets the base class bind the header, then hands the
 * section's items to that adapter. The adapter creates Item holders, whose bind fills the title,
 * badge and click listener. Clicks are broadcast through CallbackCenter with the item's action, a
 * bundle and its elements.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SimpleLinkListItem;
import com.talnebex.manmamanam.content.common.widget.SimpleListItem;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class SimpleListSectionViewHolder extends ListSectionViewHolder<SimpleLinkListItem>
{
	/**
	 * vh instance
	 */
	private RadListView listView;

	/**
	 * itemView must be a RadListView, as create supplies; any other view makes the cast throw a
	 * ClassCastException.
	 */
	public SimpleListSectionViewHolder(View itemView)
	{
		super(itemView);
		listView = (RadListView) itemView;
	}

	/**
	 * The list starts empty and is filled on bind. Unlike the horizontal section holders, nothing
	 * is inflated and no layout manager is set here: the RadListView itself is the holder's view,
	 * as wide as the parent and as tall as its content.
	 */
	public static SimpleListSectionViewHolder create(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();

		List<SimpleListItem> items = new ArrayList<>();
		SingleSectionListAdapter listAdapter = new SingleSectionListAdapter(
				items,
				viewType);

		RadListView listView = new RadListView(context);
		listView.setAdapter(listAdapter);
		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(lp);

		return new SimpleListSectionViewHolder(listView);
	}

	@Override
	public void bind(ListSection<SimpleLinkListItem> section, int totalItemCount, int position)
	{
		// region bind header
		super.bind(section, totalItemCount, position);
		// endregion

		// region bind list items of section
		SingleSectionListAdapter adapter = (SingleSectionListAdapter) listView.getAdapter();
		// List.equals compares element by element, so items are swapped only when a recycled
		// holder meets a section with different content; equal content just refreshes the rows.
		if (!adapter.getItems().equals(section.Items))
			adapter.setItems(section.Items);
		else
			adapter.notifyDataSetChanged();
		// endregion
	}

	public static class Item extends SimpleLinkItem<SimpleLinkListItem>
	{
		public ImageView icon;
		public TextView title;
		public TextView itemBadge;

		public Item(View itemView)
		{
			super(itemView);

			icon = (ImageView)itemView.findViewById(R.id.icon);
			title = (TextView)itemView.findViewById(R.id.title);
			itemBadge = (TextView)itemView.findViewById(R.id.itemBadge);
		}

		public static Item create(ViewGroup parent)
		{
			Context context = parent.getContext();
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view = mInflater.inflate(R.layout.ls_vh_simple, parent, false);
			return new Item(view);
		}

		@Override
		public void bind(final SimpleLinkListItem item)
		{
			super.bind(item);

			title.setText(item.Title);

			// Set on every bind, replacing the listener left by the item this recycled holder
			// showed before.
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle bundle = createBundle(item);
					CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, item.Action, bundle, item.Elements);
				}
			});

			// Each element of Type 2 overwrites the badge, so when there are several the last one
			// wins; other types leave the badge untouched.
			boolean hasBadge = false;
			if (item.Elements != null && !item.Elements.isEmpty())
			{
				for (int i = 0; i < item.Elements.size(); i++)
				{
					ListItem.Element element = item.Elements.get(i);
					// badge element
					if (element.Type == 2)
					{
						hasBadge = true;
						itemBadge.setText(element.Title);
						itemBadge.setTextColor(PageAdapter.parseHexColor(element.Color, 0xffaaaaaa, "ff"));
						Drawable mDrawable = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.badge_circle, null);
						// SRC_ATOP tints only the drawable's painted pixels, so the circle keeps
						// its shape and takes the element's BgColor.
						mDrawable.setColorFilter(new
								PorterDuffColorFilter(PageAdapter.parseHexColor(element.BgColor, 0xffaaaaaa, "ff"),PorterDuff.Mode.SRC_ATOP));
						// setBackground exists only from API 16; older devices use the deprecated
						// setBackgroundDrawable.
						if(Build.VERSION.SDK_INT<16)
							itemBadge.setBackgroundDrawable(mDrawable);
						else
							itemBadge.setBackground(mDrawable);

					}
					else if (element.Type == 1)
					{
						//nothing
					}
				}
			}

			if (hasBadge)
				itemBadge.setVisibility(View.VISIBLE);
			else
				itemBadge.setVisibility(View.GONE);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			return false;
		}
	}
}
