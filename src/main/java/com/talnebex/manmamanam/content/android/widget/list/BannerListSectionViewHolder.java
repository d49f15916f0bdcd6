/*
 * Shows a section's banners as a full-width, right-to-left, horizontal snapping list that moves
 * forward one page every 5 s. A single Runnable posted on the shared application handler does each
 * advance. Scroll, touch and attach listeners cancel or re-arm that Runnable, and each one removes
 * any pending post first, so at most one is ever queued. bind replaces the items and restarts the
 * timer when the section's content changes, and Item binds each banner's cover and forwards its
 * clicks to CallbackCenter.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.PageCategoryAdapter;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.widget.BannerListItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;

import java.util.ArrayList;
import java.util.List;

public class BannerListSectionViewHolder extends ListSectionViewHolder<BannerListItem>
{
    private static final int CHANGE_BANNER_INTERVAL = 5000;
    /**
     * The height is the width divided by 2.5, so a 1080 px wide screen gives a 432 px banner.
     */
    public static final float RATIO = 5 / 2f;

    private SnappyRecyclerView viewPager;

    public BannerListSectionViewHolder(View itemView)
    {
        super(itemView);
        // The holder's item view is the list itself, as built by create. Field initializers run
        // right after super(), so pageRunnable already exists when the listeners below are
        // registered.
        viewPager = (SnappyRecyclerView) itemView;

        viewPager.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // The timer restarts only once scrolling settles, so a fling or a programmatic
                // smooth scroll is never cut short by the next advance.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    ApplicationContext.applicationHandler.removeCallbacks(pageRunnable);
                    ApplicationContext.applicationHandler.postDelayed(pageRunnable, CHANGE_BANNER_INTERVAL);
                }
                else
                {
                    ApplicationContext.applicationHandler.removeCallbacks(pageRunnable);
                }
            }
        });

        viewPager.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
            {
                // Down and move pause the advance while a finger is on the list. Any other action,
                // such as up or cancel, re-arms the full 5 s delay.
                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE)
                {
                    ApplicationContext.applicationHandler.removeCallbacks(pageRunnable);
                }
                else
                {
                    ApplicationContext.applicationHandler.removeCallbacks(pageRunnable);
                    ApplicationContext.applicationHandler.postDelayed(pageRunnable, CHANGE_BANNER_INTERVAL);
                }

                // Returning false leaves every touch to the list, so swiping and item clicks still
                // work.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e)
            {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
            {

            }
        });

        // Off the window (a recycled holder or a closed screen) the advance stops; back on it, the
        // 5 s wait starts again.
        viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                ApplicationContext.applicationHandler.removeCallbacks(pageRunnable);
                ApplicationContext.applicationHandler.postDelayed(pageRunnable, CHANGE_BANNER_INTERVAL);
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                ApplicationContext.applicationHandler.removeCallbacks(pageRunnable);
            }
        });
    }

    private Runnable pageRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // With zero or one banner nothing moves, but the timer is not re-armed here. Only the
            // listeners and bind post it again.
            int count = viewPager.getAdapter().getItemCount();
            if (count > 1)
            {
                LinearLayoutManager lm = (LinearLayoutManager) viewPager.getLayoutManager();
                int pos = lm.findFirstVisibleItemPosition();
                // The modulo wraps the last page back to the first: with 4 banners and position 3
                // visible, the target is 0. If no item is visible, the position is -1 and the
                // target is also 0.
                viewPager.smoothScrollToPosition((pos + 1) % count);
            }
        }
    };

    public static BannerListSectionViewHolder create(ViewGroup parent, int itemType)
    {
        Context context = parent.getContext();

        List<BannerListItem> items = new ArrayList<>();
        SnappyRecyclerView viewPager = new SnappyRecyclerView(context);

        int width = AndroidUtilities.getScreenWidth();
        int height = (int) (width / RATIO);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        viewPager.setLayoutParams(lp);
        // The adapter starts with an empty list, and bind fills it later.
        LinearLayoutManager lm = new PageCategoryAdapter.RtlLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        viewPager.setLayoutManager(lm);

        viewPager.setAdapter(new CustomPagerAdapter(items, itemType));
        return new BannerListSectionViewHolder(viewPager);
    }

    @Override
    public void bind(ListSection<BannerListItem> section, int itemCount, int position)
    {
        super.bind(section, itemCount, position);
        CustomPagerAdapter adapter = (CustomPagerAdapter) viewPager.getAdapter();
        // The lists are compared element by element. New content swaps the items and resets the 5
        // s wait, while equal content only triggers a redraw and leaves the running timer as it
        // is.
        if (!adapter.getItems().equals(section.Items))
        {
            adapter.setItems(section.Items);
            ApplicationContext.applicationHandler.removeCallbacks(pageRunnable);
            ApplicationContext.applicationHandler.postDelayed(pageRunnable, CHANGE_BANNER_INTERVAL);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps its own reference to the list given to the superclass.
     */
    private static class CustomPagerAdapter extends SingleSectionListAdapter
    {
        List<BannerListItem> items;

        public CustomPagerAdapter(List<BannerListItem> items, int viewType)
        {
            super(items, viewType);
            this.items = items;
        }
    }

    public static class Item extends ListSectionViewHolder.TitleItem<BannerListItem>
    {
        public ImageView itemImage;

        public View itemView;

        public Item(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            this.itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
        }

        public static Item create(ViewGroup parent)
        {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.ls_vh_banner, parent, false);
            return new Item(view);
        }

        @Override
        public void bind(final BannerListItem item)
        {
            super.bind(item);
            MediaController.getInstance().loadImage(itemImage, item.Cover);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = createBundle(item);
                    // The click publishes academyItemClicked with the item's Action and a bundle
                    // built from the item. Unlike grid items, no Elements are passed.
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.academyItemClicked, item.Action, bundle);
                }
            });
        }
    }
}
