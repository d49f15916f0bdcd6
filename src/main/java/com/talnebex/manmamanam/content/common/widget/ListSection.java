/*
 * Titled section holding one typed ItemList plus an optional more action; Items goes through the
 * ItemList deserializer, so an unrecognized list Type leaves Items null.
 */
package com.talnebex.manmamanam.content.common.widget;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

/**
 * Includes a list of widget items
 */
public class ListSection<T extends ListItem> {
    public String Title;
    public String Description;
    public boolean HasMore;
    @JsonDeserialize(using = EntityUtils.CustomJsonItemListDeserializer.class)
    public ItemList<T> Items;
    @JsonDeserialize(using = EntityUtils.CustomJsonClickActionDeserializer.class)
    public ClickAction MoreAction;
}
