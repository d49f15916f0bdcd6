package com.talnebex.manmamanam.content.common.widget;

import com.talnebex.manmamanam.content.common.entity.Media;

/**
 * The element class for ItemList.TYPE_COVER: a single image.
 */
public class CoverItem extends ListItem {
    public Media Cover;
}
