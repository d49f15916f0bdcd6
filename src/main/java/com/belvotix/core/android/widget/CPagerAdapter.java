package com.belvotix.core.android.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of fixed fragments, each with a title, an icon and the colour its tab shows when not
 * selected. A selected tab takes getAccentColorHighlighted, which subclasses override.
 */
public class CPagerAdapter extends FragmentPagerAdapter implements CPagerSlidingTabStrip.TabProvider {
    private final List<? extends TabPage> tabPages;

    public CPagerAdapter(FragmentActivity activity, List<? extends TabPage> tabPages) {
        super(activity.getSupportFragmentManager());
        this.tabPages = tabPages;
    }

    @Override
    public Fragment getItem(int position) {
        return tabPages.get(position).fragment;
    }

    @Override
    public int getCount() {
        return tabPages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabPages.get(position).title;
    }

    @Override
    public int getPageIconResId(int position) {
        return tabPages.get(position).iconResId;
    }

    @Override
    public int getPageColor(int position) {
        return tabPages.get(position).color;
    }

    @Override
    public int getPageColorHighlighted(int position) {
        return getAccentColorHighlighted(position);
    }

    protected int getAccentColorHighlighted(int position) {
        return tabPages.get(position).color;
    }

    public static class TabPage {
        public final Fragment fragment;
        public final String title;
        public final int iconResId;
        public final int color;

        public TabPage(Fragment fragment, String title, int iconResId, int color) {
            this.fragment = fragment;
            this.title = title;
            this.iconResId = iconResId;
            this.color = color;
        }
    }
}
