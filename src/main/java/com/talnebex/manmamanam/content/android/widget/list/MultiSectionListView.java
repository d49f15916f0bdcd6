/*
 * Subclasses RadListView and only forwards the three standard View constructors, so the view can
 * be created in code or inflated from XML attributes.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.util.AttributeSet;

import com.telerik.widget.list.RadListView;

public class MultiSectionListView extends RadListView
{
    public MultiSectionListView(Context context)
    {
        super(context);
    }

    public MultiSectionListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiSectionListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
