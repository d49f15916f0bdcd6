package com.talnebex.manmamanam.content.common.widget;

/**
 * The element class for ItemList.TYPE_SMALL_TOPIC: Cover, Title and Description.
 */
public class SmallTopicListItem extends DetailedListItem {
}
