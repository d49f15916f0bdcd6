package com.talnebex.manmamanam.content.common.widget;

import com.talnebex.manmamanam.content.common.entity.Media;

/**
 * The element class for ItemList.TYPE_LARGE_IMAGE: a single image.
 */
public class LargeImageListItem extends ListItem {
    public Media Cover;
}
