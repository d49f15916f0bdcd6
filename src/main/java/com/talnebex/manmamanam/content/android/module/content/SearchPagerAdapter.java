package com.talnebex.manmamanam.content.android.module.content;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belvotix.core.android.widget.CPagerAdapter;

import java.util.List;

/**
 * The result tabs of the search screen: fixed fragments with a title and no icon. The strip is
 * painted in the tabs' own colour, so a tab not selected shows its title in a light colour; the
 * selected tab takes getAccentColorHighlighted, by default the tab's colour.
 */
public class SearchPagerAdapter extends CPagerAdapter {
    private static final int UNSELECTED_COLOR = 0xDDFFFFFF;

    public SearchPagerAdapter(FragmentActivity activity, List<TabPage> tabPages) {
        super(activity, tabPages);
    }

    @Override
    public int getPageColor(int position) {
        return UNSELECTED_COLOR;
    }

    public static class TabPage extends CPagerAdapter.TabPage {
        public TabPage(Fragment fragment, String title, int color) {
            super(fragment, title, 0, color);
        }
    }
}
