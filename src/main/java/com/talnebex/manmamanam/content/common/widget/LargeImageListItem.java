package com.talnebex.manmamanam.content.common.widget;

/**
 * The element class for ItemList.TYPE_LARGE_IMAGE: a single image (Cover), with the Title its
 * click hands on.
 */
public class LargeImageListItem extends SimpleListItem {
}
