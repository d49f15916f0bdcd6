/*
 * Shows a section as a horizontal list of cards, each with an image, title, price, an optional
 * struck-out old price and an optional badge. create inflates the section layout. The constructor
 * then gives its pageList a horizontal PageCategoryAdapter.RtlLinearLayoutManager and an empty
 * SingleSectionListAdapter for the viewType, and bind fills that adapter from the section. Item
 * sizes each card from the screen width when it is constructed, fills the card on bind and
 * broadcasts taps through CallbackCenter.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.labelview.CLabelTextView;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.android.module.content.PageCategoryAdapter;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SmallDetailedListItem;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class SmallDetailedListSectionViewHolder extends ListSectionViewHolder<SmallDetailedListItem>
{
	/**
	 * list instance
	 */
	private RadListView listView;

	public SmallDetailedListSectionViewHolder(View itemView, int viewType)
	{
		super(itemView);

		Context context = itemView.getContext();
		listView = (RadListView) itemView.findViewById(R.id.pageList);

		List<SmallDetailedListItem> items = new ArrayList<>();
		// The adapter starts empty; the same viewType decides which Item holder it builds for
		// every row.
		SingleSectionListAdapter listAdapter = new SingleSectionListAdapter(items, viewType);
		PageCategoryAdapter.RtlLinearLayoutManager layoutManager = new PageCategoryAdapter.RtlLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		listView.setLayoutManager(layoutManager);
		listView.setAdapter(listAdapter);
	}

	public static SmallDetailedListSectionViewHolder create(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.ls_vh, parent, false);

		return new SmallDetailedListSectionViewHolder(rootView, viewType);
	}

	@Override
	public void bind(ListSection<SmallDetailedListItem> section, int totalItemCount, int position)
	{
		// region bind header
		super.bind(section, totalItemCount, position);
		// endregion

		// region bind list items of section
		SingleSectionListAdapter adapter = (SingleSectionListAdapter) listView.getAdapter();
		// Items are replaced only when their content differs from the section's, compared element
		// by element; otherwise the rows are just refreshed.
		if (!adapter.getItems().equals(section.Items))
			adapter.setItems(section.Items);
		else
			adapter.notifyDataSetChanged();
		// endregion
	}

	public static class Item extends DetailedItem<SmallDetailedListItem>
	{

		public View itemView;
		public ImageView itemImage;
		public TextView itemTitle;
		public TextView itemPrice;
		public TextView oldPrice;
		public CLabelTextView itemBadge;

		public Item(View itemView)
		{
			super(itemView);

			this.itemView = itemView;
			itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
			itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
			itemPrice = (TextView) itemView.findViewById(R.id.itemPrice);
			oldPrice = (TextView) itemView.findViewById(R.id.oldPrice);
			itemBadge = (CLabelTextView) itemView.findViewById(R.id.itemBadge);

			int dWidth = AndroidUtilities.getScreenWidth();
			int HORIZONTAL_CELL_MIN_WIDTH = AndroidUtilities.dp(95);
			int HORIZONTAL_CELL_MAX_WIDTH = AndroidUtilities.dp(125);
			ApplicationContext.getInstance().getResources().getInteger(R.integer.gridSpanCount);
			// The cast needs the inflated card root to carry margin layout params; setting
			// lp.width in place is what sizes the card.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
			float mHorizontalCellwidth;
			// fit as many cells as the screen allows and leave a part of the next cell visible
			float preferredWidth = dWidth / (float) HORIZONTAL_CELL_MIN_WIDTH;
			int roundedPreferredWidth = Math.round(preferredWidth);
			float borderTolerance = Math.abs((float) roundedPreferredWidth - preferredWidth);
			// The tolerance is snapped to 0.3, 0.5 or 0.7, the share of one more card that the
			// divisor below adds to the rounded-down count.
			if (borderTolerance > 0.7f)
				borderTolerance = 0.7f;
			else if (borderTolerance < 0.3f)
				borderTolerance = 0.3f;
			else
				borderTolerance = 0.5f;
			// Example on a 1080 px screen where dp(95) is 285 and dp(125) is 375, with 8 px
			// margins: 1080/285 is 3.79, which rounds to 4, and the distance 0.21 snaps to 0.3.
			// The width is (1080 - 3*8 - 4*8) / 3.3 = 310 px, inside the clamp, and the square
			// image gets 310 - dp(14) = 268 px.
			mHorizontalCellwidth =
					((float) dWidth - (roundedPreferredWidth - 1) * lp.leftMargin - (roundedPreferredWidth) * lp.rightMargin)
							/ ((roundedPreferredWidth - 1) + borderTolerance);
			// Clamps the card between 95 and 125 dp; the int cast truncates before the clamp.
			mHorizontalCellwidth = Math.min(Math.max(HORIZONTAL_CELL_MIN_WIDTH, (int) mHorizontalCellwidth), HORIZONTAL_CELL_MAX_WIDTH);
			lp.width = (int) mHorizontalCellwidth;
			// The image is made square, dp(14) narrower than the card.
			ViewGroup.LayoutParams imageParams = itemImage.getLayoutParams();
			imageParams.width =
					imageParams.height = (int) mHorizontalCellwidth - AndroidUtilities.dp(14);
		}

		public static SmallDetailedListSectionViewHolder.Item create(ViewGroup parent)
		{
			Context context = parent.getContext();
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view = mInflater.inflate(R.layout.ls_vh_small_detailed, parent, false);
			return new SmallDetailedListSectionViewHolder.Item(view);
		}

		@Override
		public void bind(final SmallDetailedListItem item)
		{
			super.bind(item);

			MediaController.getInstance().loadImage(itemImage, item.Cover);
			itemTitle.setText(item.Title);
			itemPrice.setText(item.Price);

			// The simple and small topic cards also pass item.Elements; this broadcast sends only
			// the action and the bundle.
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle bundle = createBundle(item);
					CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, item.Action, bundle);
				}
			});


			boolean hasBadge = false;
			if (item.Elements != null && !item.Elements.isEmpty())
			{
				itemBadge.setVisibility(View.VISIBLE);

				for (int i = 0; i < item.Elements.size(); i++)
				{
					ListItem.Element element = item.Elements.get(i);
					// badge element
					if (element.Type == 2)
					{
						hasBadge = true;
						itemBadge.setLabelText(element.Title);
						itemBadge.setLabelTextColor(PageAdapter.parseHexColor(element.Color, 0xffffffff, "ff"));
						itemBadge.setLabelBackgroundColor(PageAdapter.parseHexColor(element.BgColor, 0xffaaaaaa, "ff"));
					}
					else if (element.Type == 1)
					{
						//nothing
					}
				}
			}

			// Visibility is decided here: the VISIBLE set above for a non-empty list turns to GONE
			// when no element has Type 2, and a later Type 2 element overwrites an earlier badge.
			if (hasBadge)
				itemBadge.setVisibility(View.VISIBLE);
			else
				itemBadge.setVisibility(View.GONE);

			// oldPrice takes itemPrice's paint flags plus strike-through. Both branches set
			// visibility, so a recycled card never keeps a previous item's old price.
			if (item.discounted)
			{
				oldPrice.setText(item.oldPrice);
				oldPrice.setPaintFlags(itemPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				oldPrice.setVisibility(View.VISIBLE);
			}
			else
			{
				oldPrice.setVisibility(View.GONE);
			}
		}
	}
}
