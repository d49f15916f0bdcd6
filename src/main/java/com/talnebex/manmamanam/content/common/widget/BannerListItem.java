package com.talnebex.manmamanam.content.common.widget;

import com.talnebex.manmamanam.content.common.entity.Media;

/**
 * The element class for ItemList.TYPE_BANNER: a single image.
 */
public class BannerListItem extends ListItem {
    public Media Cover;
}
