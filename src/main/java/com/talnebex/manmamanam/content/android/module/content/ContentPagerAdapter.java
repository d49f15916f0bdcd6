/*
 * Supplies the pages of a fragment pager, one per post id in viewpagerList, creating each page's
 * fragment on first request and caching it by position for reuse. A position whose id equals
 * baseContent's PostId is built from that content object; any other position is built from its id
 * alone.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.talnebex.manmamanam.content.common.entity.Content;

import java.util.List;

class ContentPagerAdapter extends FragmentPagerAdapter {

    //region Fields
    Context context;
    /**
     * Keyed by pager position, not post id; entries are only added, never removed, so each
     * position keeps its first fragment.
     */
    SparseArray<ContentItemFragment> fragments=new SparseArray<>();
    private List< Long > viewpagerList;
    Content baseContent;
    //endregion

    //region Constructor
    ContentPagerAdapter(FragmentManager fm, List< Long > viewpagerList, Content baseContent) {
        super(fm);
        this.viewpagerList = viewpagerList;
        this.baseContent=baseContent;
    }
    //endregion

    //region Overrides
    @Override
    public Fragment getItem(int position) {

        ContentItemFragment fragment;
        long id=viewpagerList.get(position);
        if (fragments.get(position)==null){
            if (baseContent!=null && baseContent.PostId ==id )
                fragment=ContentItemFragment.newInstance(baseContent);
            else
            fragment = ContentItemFragment.newInstance(id);
            fragments.put(position,fragment);
        }
        else
        {
            fragment=fragments.get(position);
        }
        return fragment ;
    }

    @Override
    public int getCount() {

        return viewpagerList.size();
    }
    //endregion
}
