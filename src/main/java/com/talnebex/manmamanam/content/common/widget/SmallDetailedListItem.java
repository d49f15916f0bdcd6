/*
 * Detailed list item with price fields, bound for TYPE_SMALL_DETAILED lists.
 */
package com.talnebex.manmamanam.content.common.widget;

public class SmallDetailedListItem extends DetailedListItem {
    public boolean discounted;
    public String oldPrice;
    public String Price;
}
