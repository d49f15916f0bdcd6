/*
 * Shows one section of topic rows and provides the row holder. Each row shows a cover, a title and
 * a description with emoji replaced, and its Elements list drives an optional badge, up to two
 * action buttons and a text label. ActionButton is a FrameLayout that shows either an image or a
 * text, never both. A row click goes to CallbackCenter with the item's elements. An action-button
 * click goes through the inherited `performElementClick` to ActionPerformer.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.RowTopicListItem;
import com.talnebex.manmamanam.content.common.widget.SmallDetailedListItem;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

public class RowTopicListSectionViewHolder extends ListSectionViewHolder<RowTopicListItem>
{
    private RadListView listView;

    public RowTopicListSectionViewHolder(View itemView, int itemType)
    {
        super(itemView);
        listView = (RadListView) itemView.findViewById(R.id.pageList);

        List<SmallDetailedListItem> items = new ArrayList<>();
        // Starts empty; `bind` fills it. Unlike the large-image section, no layout manager or item
        // decoration is set here.
        SingleSectionListAdapter listAdapter = new SingleSectionListAdapter(items, itemType);
        listView.setAdapter(listAdapter);
    }

    public static RowTopicListSectionViewHolder create(ViewGroup parent, int itemType)
    {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View itemView = layoutInflater.inflate(R.layout.ls_vh, parent, false);
        return new RowTopicListSectionViewHolder(itemView, itemType);
    }

    @Override
    public void bind(ListSection<RowTopicListItem> categorySection, int sectionCount, int sectionPos)
    {
        super.bind(categorySection, sectionCount, sectionPos);
        SingleSectionListAdapter adapter = (SingleSectionListAdapter) listView.getAdapter();
        // A recycled holder may get another section, so the items are replaced only when the lists
        // differ; otherwise the adapter just redraws.
        if (!adapter.getItems().equals(categorySection.Items))
            adapter.setItems(categorySection.Items);
        else
            adapter.notifyDataSetChanged();
    }

    /**
     * A small button whose children come from `ls_vh_row_topic_action_item`. The `initiated` flag
     * makes the inflation run once per instance, whichever constructor calls `init`.
     */
    private static class ActionButton extends FrameLayout
    {
        private TextView textView;
        private ImageView imageView;
        private boolean initiated = false;

        public ActionButton(Context context)
        {
            super(context);
            init(context);
        }

        public ActionButton(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init(context);
        }

        public ActionButton(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context)
        {
            if (!initiated)
            {
                setClickable(true);
                initiated = true;
                // Inflating with attachToRoot true adds the layout's views as children of this
                // FrameLayout, so the following `findViewById` calls search those children.
                LayoutInflater.from(context).inflate(R.layout.ls_vh_row_topic_action_item, this, true);
                textView = (TextView) findViewById(R.id.actionBtnTxt);
                imageView = (ImageView) findViewById(R.id.actionBtnImage);
            }
        }

        public void setImage(@DrawableRes int resId)
        {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }

        public void setImage(Media image)
        {
            MediaController.getInstance().loadImage(imageView, image);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }

        /**
         * Tints whichever child is visible, so it must follow `setImage` or `setText`. An image is
         * tinted with SRC_ATOP; otherwise the text color changes.
         */
        public void setColor(int color)
        {
            if (imageView.getVisibility() == View.VISIBLE)
                imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            else
                textView.setTextColor(color);
        }

        public void setText(CharSequence text)
        {
            textView.setText(text);
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static class Item extends DetailedItem<RowTopicListItem>
    {
        public View rowItem;
        public ImageView itemImage;
        public TextView itemTitle;
        public TextView itemDescription;
        public TextView itemBadge;
        public LinearLayout actionsLayout;
        public ActionButton action1;
        public ActionButton action2;
        public TextView itemLabel;

        public Item(View itemView)
        {
            super(itemView);
            rowItem = itemView.findViewById(R.id.row_topic_item);
            itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
            itemTitle = (TextView) itemView.findViewById(R.id.itemTitle);
            itemDescription = (TextView) itemView.findViewById(R.id.itemDescription);
            itemBadge = (TextView) itemView.findViewById(R.id.itemBadge);
            actionsLayout = (LinearLayout) itemView.findViewById(R.id.actionsLayout);
            // Two buttons and a label are created once per holder and appended to `actionsLayout`
            // in the order action1, action2, label. Every `bind` reuses them and only changes
            // their content and visibility.
            action1 = new ActionButton(itemView.getContext());
            actionsLayout.addView(action1);
            action2 = new ActionButton(itemView.getContext());
            actionsLayout.addView(action2);

            itemLabel = new TextView(itemView.getContext());
            // Label text is set in the `iransansNormalTypeFace` typeface at 12 sp;
            // `setTextSize(float)` uses sp units.
            itemLabel.setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
            itemLabel.setTextSize(12);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionsLayout.addView(itemLabel, labelParams);
        }

        public static Item create(ViewGroup parent)
        {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.ls_vh_row_topic, parent, false);
            return new Item(itemView);
        }

        /**
         * Fills the row from scratch on every call, since the views may still show a previous
         * item's state.
         */
        public void bind(final RowTopicListItem item)
        {
            super.bind(item);

            // Loads the cover, with `samplepic_2` passed as the drawable for when no image is
            // shown.
            MediaController.getInstance().loadImage(itemImage, item.Cover, R.drawable.samplepic_2);
            // Title and description are passed through EmojiV2 with a 20dp emoji size and each
            // view's font metrics.
            itemTitle.setText(EmojiV2.replaceEmoji(item.Title, itemTitle.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), false));
            itemDescription.setText(EmojiV2.replaceEmoji(item.Description, itemDescription.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), false));

            rowItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = createBundle(item);
                    // Unlike the large-image item, the row click also passes the item's Elements
                    // to observers, along with the full detailed bundle.
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, item.Action, bundle, item.Elements);
                }
            });

            // One-slot arrays act as mutable flags that the loop sets and the visibility logic
            // below reads.
            final boolean[] hasBadge = {false};
            final boolean[] hasLabel = {false};
            if (item.Elements != null && !item.Elements.isEmpty())
            {
                actionsLayout.setVisibility(View.VISIBLE);
                final int[] actionsCount = {0};
                // Checks each element; types other than 1–3 are skipped. A later label or badge
                // element overwrites an earlier one. Only the first two action elements are bound,
                // but every one is counted: for [action, label, action, action], action1 gets
                // element 0, action2 gets element 2, and the count ends at 3.
                for (int i = 0; i < item.Elements.size(); i++)
                {
                    final ListItem.Element element = item.Elements.get(i);
                    // element types: 3 = label, 2 = badge, 1 = action button
                    if (element.Type == 3)
                    {
                        hasLabel[0] = true;
                        // The label text goes through `Util.persianNumbers` and then emoji
                        // replacement at 16dp.
                        itemLabel.setText(EmojiV2.replaceEmoji(Util.persianNumbers(element.Title), itemLabel.getPaint().getFontMetricsInt(), AndroidUtilities.dp(16), false));
                    } else if (element.Type == 2)
                    {
                        hasBadge[0] = true;
                        // Badge colors come from the element; white text and a transparent
                        // background are passed as defaults.
                        showBadge(element.Title, PageAdapter.parseHexColor(element.Color, Color.WHITE, "ff"), PageAdapter.parseHexColor(element.BgColor, Color.TRANSPARENT, "ff"));
                    } else if (element.Type == 1)
                    {
                        if (actionsCount[0] == 0)
                        {
                            bindActionButton(action1, element);
                        } else if (actionsCount[0] == 1)
                        {
                            bindActionButton(action2, element);
                        }
                        actionsCount[0]++;
                    }
                }
                // The label appears only when a label element exists and no action element does.
                // [label, badge] shows it; [label, action] hides it.
                if (!hasLabel[0] || actionsCount[0] > 0)
                    itemLabel.setVisibility(View.GONE);
                else if (actionsCount[0] == 0)
                {
                    itemLabel.setVisibility(View.VISIBLE);
                    itemLabel.requestLayout();
                }
                // Buttons not bound in this pass are hidden, so a recycled holder does not keep
                // buttons from its previous item. With two or more actions, `bindActionButton` has
                // already made both visible.
                if (actionsCount[0] == 0)
                {
                    action1.setVisibility(View.GONE);
                    action2.setVisibility(View.GONE);
                } else if (actionsCount[0] == 1)
                {
                    action2.setVisibility(View.GONE);
                }
            } else
                actionsLayout.setVisibility(View.GONE);

            // `showBadge` already made the badge visible; without a badge element it must be
            // hidden explicitly, or a recycled row would keep an old badge.
            if (hasBadge[0])
                itemBadge.setVisibility(View.VISIBLE);
            else
                hideBadge();
        }

        private void bindActionButton(ActionButton actionButton, final ListItem.Element element)
        {
            // For call and message actions, an element icon comes first, then its title, then a
            // built-in drawable. Only call icons get a tint, with the element color or the app
            // main color passed as the default. Other action types always go through
            // `setImage(element.Icon)`.
            actionButton.setVisibility(View.VISIBLE);
            // action types: 12 = call, 13 = message
            if (element.Action.Type == 12)
            {
                if (element.Icon != null)
                {
                    actionButton.setImage(element.Icon);
                    actionButton.setColor(PageAdapter.parseHexColor(element.Color, ContextCompat.getColor(itemView.getContext(), R.color.appMainColor), "ff"));
                } else if (element.Title != null)
                {
                    actionButton.setText(element.Title);
                } else
                    actionButton.setImage(R.drawable.ic_call_white_24dp);
            } else if (element.Action.Type == 13)
            {
                if (element.Icon != null)
                {
                    actionButton.setImage(element.Icon);
                } else if (element.Title != null)
                {
                    actionButton.setText(element.Title);
                } else
                    actionButton.setImage(R.drawable.ic_message_white_36dp);
            } else
                actionButton.setImage(element.Icon);
            // Replaces any earlier listener and captures this element. The click dispatches
            // `element.Action` with the row's full bundle through the inherited
            // `performElementClick`.
            actionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    performElementClick(element.Action.Type, element);
                }
            });
        }

        /**
         * Sets the badge text with 16dp emoji and the text color, then builds a circle background
         * tinted with `bgColor` using SRC_ATOP.
         */
        protected void showBadge(String text, int textColor, int bgColor)
        {
            itemBadge.setVisibility(View.VISIBLE);
            itemBadge.setText(EmojiV2.replaceEmoji(text, itemBadge.getPaint().getFontMetricsInt(), AndroidUtilities.dp(16), false));
            itemBadge.setTextColor(textColor);

            Drawable mDrawable = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.ic_badge_circle, null);
            mDrawable.setColorFilter(new PorterDuffColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP));
            // `View.setBackground` exists only from API 16, so older devices use the deprecated
            // `setBackgroundDrawable`.
            if (Build.VERSION.SDK_INT < 16)
                itemBadge.setBackgroundDrawable(mDrawable);
            else
                itemBadge.setBackground(mDrawable);
        }

        protected void hideBadge()
        {
            // Uses GONE rather than INVISIBLE, so a row without a badge reserves no space for it.
            itemBadge.setVisibility(View.GONE);
        }
    }
}
