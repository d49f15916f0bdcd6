/*
 * Provides the base holder for every section type and the item holder hierarchy used inside
 * sections. `bind` fills an optional header of title, description and a show-more link,
 * null-checking each view because a section layout may lack it. The nested Item classes stack
 * `createBundle` overrides, each calling super and then adding keys: ACTION_DATA, then title, then
 * media, then description. TitleItem turns a popup-menu item id into an action type and an element
 * index, and dispatches that element's action through ActionPerformer using the item stored by the
 * last `bind`.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ActionPerformer;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.DetailedListItem;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SimpleLinkListItem;
import com.talnebex.manmamanam.content.common.widget.SimpleListItem;
import com.telerik.widget.list.ListViewHolder;

public abstract class ListSectionViewHolder<T extends ListItem> extends ListViewHolder
{
    /**
     * Holds the four values that Android's `Menu.add(groupId, itemId, order, title)` takes, kept
     * together as one menu entry.
     */
    protected static class ActionMenu
    {
        public int groupId;
        public int itemId;
        public int order;
        public CharSequence title;

        public ActionMenu(int groupId, int itemId, int order, CharSequence title)
        {
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.title = title;
        }
    }

    protected TextView categoryName;
    protected TextView categoryDescription;
    protected TextView categoryShowMore;
    protected ViewGroup categoryHeader;
    protected View divider;

    /**
     * `findViewById` returns null for ids absent from the inflated layout, so any of these fields
     * can be null and `bind` checks each before use.
     */
    public ListSectionViewHolder(View itemView)
    {
        super(itemView);
        categoryName = (TextView) itemView.findViewById(R.id.categoryName);
        categoryDescription = (TextView) itemView.findViewById(R.id.categoryDescription);
        categoryShowMore = (TextView) itemView.findViewById(R.id.categoryShowMore);
        categoryHeader = (ViewGroup) itemView.findViewById(R.id.categoryHeader);
        divider = itemView.findViewById(R.id.divider);
    }


    public void bind(final ListSection<T> section, int sectionCount, int sectionPos)
    {
        // The header is shown only when the title view exists and the title is non-null and
        // non-empty. Otherwise the else branch hides every header part that exists.
        if (categoryName != null && section.Title != null && !section.Title.isEmpty())
        {
            categoryName.setText(section.Title);
            categoryName.setVisibility(View.VISIBLE);
            if (categoryHeader != null)
                categoryHeader.setVisibility(View.VISIBLE);
            if(categoryShowMore != null) {
                // With more content, the link is shown, and a click sends `section.MoreAction`
                // with its Data under ACTION_DATA plus the section title. Without it, the link
                // becomes INVISIBLE, which keeps its space, unlike GONE.
                if (section.HasMore) {
                    categoryShowMore.setVisibility(View.VISIBLE);
                    categoryShowMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("ACTION_DATA", section.MoreAction.Data);
                            bundle.putString("title", section.Title);
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, section.MoreAction, bundle);
                        }
                    });
                } else
                    categoryShowMore.setVisibility(View.INVISIBLE);
            }
            if(categoryDescription != null) {
                // The title's minimum line count switches with the description: one line when a
                // description is shown, two lines when it is hidden.
                if (section.Description != null && !section.Description.isEmpty())
                {
                    categoryName.setMinLines(1);
                    categoryDescription.setVisibility(View.VISIBLE);
                    categoryDescription.setText(section.Description);
                }
                else
                {
                    categoryDescription.setVisibility(View.GONE);
                    categoryName.setMinLines(2);
                }
            }
        } else
        {
            if (categoryHeader != null)
                categoryHeader.setVisibility(View.GONE);
            if (categoryName != null)
                categoryName.setVisibility(View.GONE);
            if (categoryShowMore != null)
                categoryShowMore.setVisibility(View.GONE);
            if (categoryDescription != null)
                categoryDescription.setVisibility(View.GONE);
        }
    }

    public static abstract class Item<T extends ListItem> extends ListViewHolder implements PopupMenu.OnMenuItemClickListener
    {
        /**
         * Set by `bind` and read by `performElementClick`, so menu or element clicks need a prior
         * `bind`; a later `bind` on a recycled holder redirects them to the new item.
         */
        T currentItem;

        public Item(View itemView)
        {
            super(itemView);
        }

        public void bind(T item)
        {
            currentItem = item;
        }

        /**
         * Base of the bundle chain: ACTION_DATA is added only when the item has an Action, so the
         * bundle can be empty. Subclasses call this first and then add their own keys.
         */
        protected Bundle createBundle(T item)
        {
            Bundle bundle = new Bundle();
            if (item.Action != null)
                bundle.putString("ACTION_DATA", item.Action.Data);
            return bundle;
        }
    }

    public static abstract class TitleItem<T extends SimpleListItem> extends Item<T>
    {
        public TitleItem(View itemView)
        {
            super(itemView);
        }

        @Override
        protected Bundle createBundle(T item)
        {
            Bundle bundle = super.createBundle(item);
            // Adds the title on top of ACTION_DATA; a String is Serializable, so `putSerializable`
            // accepts it.
            bundle.putSerializable("title", item.Title);
            return bundle;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Decodes the menu item id. Bits 8 and up give the action type, and the mask keeps
            // bits 0–3 for the element index (0–15), so bits 4–7 are dropped. For example, id 3075
            // (0x0C03) gives action type 12 and element 3.
            int itemId = item.getItemId();
            int actionType = itemId >> 8;
            int elementPosition = itemId & 0b00001111;
            performElementClick(actionType, elementPosition);
            return true;
        }

        protected boolean performElementClick(int actionType, int elementPosition)
        {
            // Looks the element up in the currently bound item; an index outside `Elements` throws
            // from `List.get`.
            ListItem.Element element = currentItem.Elements.get(elementPosition);
            return performElementClick(actionType, element);
        }

        protected boolean performElementClick(int actionType, ListItem.Element element)
        {
            Context context = itemView.getContext();
            // Dispatches the element's own Action, but with the bundle built for the whole current
            // item. A subclass's extra keys, such as media or description, therefore come along.
            ActionPerformer.dispatchAction(context, element.Action, createBundle(currentItem));
            return true;
        }
    }

    public static abstract class SimpleItem<T extends SimpleListItem> extends TitleItem<T>
    {
        public SimpleItem(View itemView)
        {
            super(itemView);
        }

        @Override
        protected Bundle createBundle(T item)
        {
            Bundle bundle = super.createBundle(item);
            bundle.putSerializable("media", item.Cover);
            return bundle;
        }
    }

    /**
     * Derives from Item directly, not TitleItem, so it adds the title itself and uses Icon, not
     * Cover, as media. It does not inherit TitleItem's menu handling, so concrete subclasses must
     * supply `onMenuItemClick`.
     */
    public static abstract class SimpleLinkItem<T extends SimpleLinkListItem> extends Item<T>
    {
        public SimpleLinkItem(View itemView)
        {
            super(itemView);
        }

        @Override
        protected Bundle createBundle(T item)
        {
            Bundle bundle = super.createBundle(item);
            bundle.putSerializable("media", item.Icon);
            bundle.putSerializable("title", item.Title);
            return bundle;
        }
    }

    /**
     * Ends the chain for detailed items: the bundle holds ACTION_DATA, title, media (Cover) and
     * description, in that order of insertion.
     */
    public static abstract class DetailedItem<T extends DetailedListItem> extends SimpleItem<T>
    {
        public DetailedItem(View itemView)
        {
            super(itemView);
        }

        @Override
        protected Bundle createBundle(T item)
        {
            Bundle bundle = super.createBundle(item);
            bundle.putSerializable("description", item.Description);
            return bundle;
        }
    }
}
