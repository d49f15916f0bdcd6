/*
 * Serves the rows inside one section. Every position reports the same view type, fixed at
 * construction, and onCreateViewHolder maps that code to the matching section's Item holder.
 * onBindViewHolder then passes the row's ListItem to that holder's bind.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.view.ViewGroup;

import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class SingleSectionListAdapter extends ListViewAdapter
{
	private int type;

	public SingleSectionListAdapter(List<? extends ListItem> items, int type)
	{
		super(items);
		this.type = type;
	}

	@Override
	public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		ListSectionViewHolder.Item viewHolder = null;

		// Codes 1 to 7 pick the holder kind. Any other value leaves viewHolder null, which is
		// printed and then returned.
		switch (viewType)
		{
			case 1:
				viewHolder = BannerListSectionViewHolder.Item.create(parent);
				break;
			case 2:
				viewHolder = LargeImageListSectionViewHolder.Item.create(parent);
				break;
			case 3:
				viewHolder = SmallDetailedListSectionViewHolder.Item.create(parent);
				break;
			case 4:
				viewHolder = SmallTopicListSectionViewHolder.Item.create(parent);
				break;
			case 5:
				viewHolder = SimpleListSectionViewHolder.Item.create(parent);
				break;
			case 6:
				viewHolder = GridListSectionViewHolder.Item.create(parent);
				break;
			case 7:
				viewHolder = RowTopicListSectionViewHolder.Item.create(parent);
				break;
		}

		if(viewHolder == null)
		{
			System.out.println("ERRRRRRRRRRRRRRRORRRRRRRRRRRRRRR");
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ListViewHolder holder, int position)
	{
		ListSectionViewHolder.Item listSectionViewHolder = (ListSectionViewHolder.Item) holder;
		listSectionViewHolder.bind(getItem(position));
	}

	@Override
	public int getItemViewType(int position)
	{
		// One type for all positions, so a single adapter never mixes holder kinds.
		return type;
	}

	@Override
	public ListItem getItem(int position)
	{
		// The cast requires the list given to the constructor to hold ListItem instances.
		return (ListItem) super.getItem(position);
	}
}
