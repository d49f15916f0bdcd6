/*
 * Shows a section as a horizontal list of topic cards. Each card has an image, a title, a
 * description trimmed to fit, an optional badge and a button that opens a popup of action
 * elements. The section holder sets up its list exactly as the small detailed section does and
 * refills its SingleSectionListAdapter on bind. On bind, Item sorts the item's elements: Type 2
 * fills the badge, and Type 1 becomes a popup entry whose id packs the action type and the element
 * index. Card taps are broadcast through CallbackCenter with the action, a bundle and the
 * elements, and popup choices go to this Item as the menu listener.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.talnebex.manmamanam.content.common.widget.SmallTopicListItem;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class SmallTopicListSectionViewHolder extends ListSectionViewHolder<SmallTopicListItem>
{
	/**
	 * list instance
	 */
	private RadListView listView;

	public SmallTopicListSectionViewHolder(View itemView, int viewType)
	{
		super(itemView);

		Context context = itemView.getContext();
		listView = (RadListView) itemView.findViewById(R.id.pageList);

		// The list starts empty, typed as SmallDetailedListItem; bind replaces it once a section
		// with different content arrives.
		List<SmallDetailedListItem> items = new ArrayList<>();
		SingleSectionListAdapter listAdapter = new SingleSectionListAdapter(items, viewType);
		LinearLayoutManager layoutManager = new PageCategoryAdapter.RtlLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		listView.setLayoutManager(layoutManager);
		listView.setAdapter(listAdapter);
	}

	public static SmallTopicListSectionViewHolder create(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.ls_vh, parent, false);

		return new SmallTopicListSectionViewHolder(rootView, viewType);
	}

	@Override
	public void bind(ListSection<SmallTopicListItem> section, int totalItemCount, int position)
	{
		// region bind header
		super.bind(section, totalItemCount, position);
		// endregion

		// region bind list items of section
		SingleSectionListAdapter adapter = (SingleSectionListAdapter) listView.getAdapter();
		// Same rule as the other section holders: items are swapped only when their content
		// differs, otherwise the rows are refreshed.
		if (!adapter.getItems().equals(section.Items))
			adapter.setItems(section.Items);
		else
			adapter.notifyDataSetChanged();
		// endregion
	}

	public static class Item extends DetailedItem<SmallTopicListItem>
	{
		public View smallTopicItem;
		public ImageView itemImage;
		public TextView itemTitle;
		public TextView itemDescription;
		public CLabelTextView itemBadge;
		public View moreElementsBtn;

		public Item(View itemView)
		{
			super(itemView);

			smallTopicItem = itemView.findViewById(R.id.small_topic_item);
			itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
			itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
			itemDescription = (TextView) itemView.findViewById(R.id.itemDescription);
			itemBadge = (CLabelTextView) itemView.findViewById(R.id.itemBadge);
			moreElementsBtn = itemView.findViewById(R.id.moreElementsBtn);

			int dWidth = AndroidUtilities.getScreenWidth();
			int HORIZONTAL_CELL_MIN_WIDTH = AndroidUtilities.dp(95);
			int HORIZONTAL_CELL_MAX_WIDTH = AndroidUtilities.dp(125);
			ApplicationContext.getInstance().getResources().getInteger(R.integer.gridSpanCount);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
			float mHorizontalCellwidth;
			// fit as many cells as the screen allows and leave a part of the next cell visible
			float preferredWidth = dWidth / (float) HORIZONTAL_CELL_MIN_WIDTH;
			int roundedPreferredWidth = Math.round(preferredWidth);
			float borderTolerance = Math.abs((float) roundedPreferredWidth - preferredWidth);
			if (borderTolerance > 0.7f)
				borderTolerance = 0.7f;
			else if (borderTolerance < 0.3f)
				borderTolerance = 0.3f;
			else
				borderTolerance = 0.5f;
			// Sizing matches the small detailed card: the width lets (rounded - 1) cards plus a
			// 0.3, 0.5 or 0.7 share of another fill the screen, then it is clamped to 95..125 dp.
			// Example: a 720 px screen with dp(95) = 190, dp(125) = 250 and zero margins gives
			// 720/190 = 3.79, which rounds to 4, a tolerance of 0.3 and a width of 720/3.3 = 218
			// px; the image is 218 - 28 = 190 px.
			mHorizontalCellwidth =
					((float) dWidth - (roundedPreferredWidth - 1) * lp.leftMargin - (roundedPreferredWidth) * lp.rightMargin)
							/ ((roundedPreferredWidth - 1) + borderTolerance);
			mHorizontalCellwidth = Math.min(Math.max(HORIZONTAL_CELL_MIN_WIDTH, (int) mHorizontalCellwidth), HORIZONTAL_CELL_MAX_WIDTH);
			lp.width = (int) mHorizontalCellwidth;
			ViewGroup.LayoutParams imageParams = itemImage.getLayoutParams();
			imageParams.width =
					imageParams.height = (int) mHorizontalCellwidth - AndroidUtilities.dp(14);

		}

		public static SmallTopicListSectionViewHolder.Item create(ViewGroup parent)
		{
			Context context = parent.getContext();
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view = mInflater.inflate(R.layout.ls_vh_small_topic, parent, false);
			return new SmallTopicListSectionViewHolder.Item(view);
		}

		@Override
		public void bind(final SmallTopicListItem item)
		{
			super.bind(item);

			MediaController.getInstance().loadImage(itemImage, item.Cover);
			itemTitle.setText(item.Title);

			boolean hasBadge = false;
			// Rebuilt on every bind and captured by the popup listener, so the menu always lists
			// the elements of the item bound last.
			final List<ActionMenu> actionMenus = new ArrayList<>();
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
					// action element, shown in the popup menu
					else if (element.Type == 1)
					{
						// menu item id: action type in the upper bits, element index in the low byte
						int id = (element.Action.Type << 8);
						id |= i;
						// Example: an action of Type 3 at index 2 gives id (3 << 8) | 2 = 770. The
						// group is the element's Type, which is 1 here, and entries keep the
						// element order.
						actionMenus.add(new ActionMenu(element.Type, id, actionMenus.size(), String.valueOf(element.Title)));
					}
				}
			}

			// The button shows only when at least one Type 1 element exists.
			if (actionMenus.isEmpty())
			{
				moreElementsBtn.setVisibility(View.GONE);
			}
			else
			{
				moreElementsBtn.setVisibility(View.VISIBLE);
			}

			// The last Type 2 element wins the badge; with none, the VISIBLE set above for a
			// non-empty list ends as GONE.
			if (hasBadge)
				itemBadge.setVisibility(View.VISIBLE);
			else
				itemBadge.setVisibility(View.GONE);


			// Posted so the title's line count is read after layout; a count of 0, meaning no
			// layout yet, is treated as one line.
			itemTitle.post(new Runnable()
			{
				@Override
				public void run()
				{
					int titleLinesCount = itemTitle.getLineCount();
					if (titleLinesCount == 0)
					{
						titleLinesCount = 1;
					}
					if (titleLinesCount == 3)
					{
						itemDescription.setVisibility(View.GONE);
					}
					else
					{
						// Title and description share three lines: a 1-line title leaves 2
						// description lines, a 2-line title leaves 1, and 3 or more hide the
						// description.
						int descMaxLines = 3 - titleLinesCount;
						if (descMaxLines <= 0)
						{
							itemDescription.setVisibility(View.GONE);
						}
						else
						{
							itemDescription.setVisibility(View.VISIBLE);
							itemDescription.setMaxLines(descMaxLines);
							// setLines fixes the description's height at exactly that many lines,
							// even when the text is shorter.
							itemDescription.setLines(descMaxLines);
							itemDescription.setText(item.Description);
						}
					}
				}
			});

			// Taps on this inner view are consumed by this listener, which hands them on to
			// itemView's listener below.
			smallTopicItem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Toast.makeText(v.getContext(), item.Title, Toast.LENGTH_SHORT).show();
					itemView.performClick();
				}
			});

			// Set on every bind, so a recycled card broadcasts its current item's action, a bundle
			// from createBundle and its elements.
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle bundle = createBundle(item);
					CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, item.Action, bundle, item.Elements);
				}
			});

			moreElementsBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The popup is rebuilt from actionMenus on each tap and anchored at the
					// button. The context cast needs the card to be inflated under an Activity.
					if (!actionMenus.isEmpty())
					{
						Activity context = (Activity) itemView.getContext();
						PopupMenu popupMenu = new PopupMenu(context, moreElementsBtn);
						for (ActionMenu actionMenu : actionMenus)
							popupMenu.getMenu().add(actionMenu.groupId, actionMenu.itemId, actionMenu.order, actionMenu.title);
						// Menu choices go to this Item as the listener, identified by the packed
						// item ids.
						popupMenu.setOnMenuItemClickListener(Item.this);
						popupMenu.show();
					}
				}
			});
		}
	}
}
