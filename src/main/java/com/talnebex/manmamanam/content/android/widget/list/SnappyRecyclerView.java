package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A horizontal pager made of a RecyclerView: a fling or a drag always comes to rest with one whole
 * item in view, as in a ViewPager.
 */
public class SnappyRecyclerView extends RecyclerView
{
    public SnappyRecyclerView(Context context)
    {
        this(context, null);
    }

    public SnappyRecyclerView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SnappyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        new PagerSnapHelper().attachToRecyclerView(this);
    }
}
