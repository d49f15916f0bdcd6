package com.talnebex.manmamanam.content.common.widget;

/**
 * The element class for ItemList.TYPE_GRID: a Cover with its Title.
 */
public class GridListItem extends SimpleListItem {
}
