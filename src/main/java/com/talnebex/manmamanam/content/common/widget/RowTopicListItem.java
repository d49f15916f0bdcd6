package com.talnebex.manmamanam.content.common.widget;

/**
 * The element class for ItemList.TYPE_ROW_TOPIC: Cover, Title and Description.
 */
public class RowTopicListItem extends DetailedListItem {
}
