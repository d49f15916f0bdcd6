/*
 * Holds widget items tagged with an integer Type code from the constants below.
 * EntityUtils.CustomJsonItemListDeserializer picks the element class from that Type, sets Type and
 * then fills the list through addAll.
 */
package com.talnebex.manmamanam.content.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Includes an item list of a given list type
 */
public class ItemList<T extends ListItem> extends ArrayList<T> {

    public int Type;

    /**
     * Copies the given items into the new list, then records the type.
     */
    public ItemList(int type, List<T> items)
    {
        super(items);
        this.Type = type;
    }

    public ItemList() {}

    @JsonIgnore
    public static final int TYPE_BANNER = 1;
    @JsonIgnore
    public static final int TYPE_LARGE_IMAGE = 2;
    @JsonIgnore
    public static final int TYPE_SMALL_DETAILED = 3;
    @JsonIgnore
    public static final int TYPE_SMALL_TOPIC = 4;
    @JsonIgnore
    public static final int TYPE_SIMPLE = 5;
    @JsonIgnore
    public static final int TYPE_GRID = 6;
    @JsonIgnore
    public static final int TYPE_ROW_TOPIC = 7;
    /**
     * Has no case in the ItemList deserializer, so a list of this type deserializes to null.
     */
    @JsonIgnore
    public static final int TYPE_COVER = 8;
}
