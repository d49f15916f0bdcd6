package com.talnebex.manmamanam.content.android.module.content;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.belvotix.core.android.widget.CPagerSlidingTabStrip;

import java.util.List;

/**
 * The result tabs of the search screen: fixed fragments with a title and no icon. The strip is
 * painted in the tabs' own colour, so a tab not selected shows its title in a light colour; the
 * selected tab takes getAccentColorHighlighted, by default the tab's colour.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter implements CPagerSlidingTabStrip.TabProvider {
    private static final int UNSELECTED_COLOR = 0xDDFFFFFF;

    private final List<TabPage> tabPages;

    public SearchPagerAdapter(FragmentActivity activity, List<TabPage> tabPages) {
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
        return 0;
    }

    @Override
    public int getPageColor(int position) {
        return UNSELECTED_COLOR;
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
        public final int color;

        public TabPage(Fragment fragment, String title, int color) {
            this.fragment = fragment;
            this.title = title;
            this.color = color;
        }
    }
}
