/*
 * List item with title and icon, bound for TYPE_SIMPLE lists.
 */
package com.talnebex.manmamanam.content.common.widget;

import com.talnebex.manmamanam.content.common.entity.Media;

public class SimpleLinkListItem extends ListItem {
    public String Title;
    public Media Icon;
}
