/*
 * List item with a title and cover; DetailedListItem extends it.
 */
package com.talnebex.manmamanam.content.common.widget;

import com.talnebex.manmamanam.content.common.entity.Media;

public class SimpleListItem extends ListItem {
    public String Title;
    public Media Cover;
}
