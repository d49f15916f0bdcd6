/*
 * List item adding a Description text to SimpleListItem.
 */
package com.talnebex.manmamanam.content.common.widget;

public class DetailedListItem extends SimpleListItem {
    public String Description;
}
