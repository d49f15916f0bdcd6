package com.talnebex.manmamanam.content.common.widget;

/**
 * The element class for ItemList.TYPE_BANNER: a single image (Cover), with the Title its click
 * hands on.
 */
public class BannerListItem extends SimpleListItem {
}
