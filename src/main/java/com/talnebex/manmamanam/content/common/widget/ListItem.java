/*
 * Base for widget list items: an optional click action plus a list of Elements typed as buttons,
 * badges or labels. Both click actions go through EntityUtils.CustomJsonClickActionDeserializer.
 * As a result, group and private-class actions get a PublicGroup Context and other action types
 * get none.
 */
package com.talnebex.manmamanam.content.common.widget;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.StandardEntity;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

import java.util.List;

public class ListItem extends StandardEntity
{
    @JsonDeserialize(using = EntityUtils.CustomJsonClickActionDeserializer.class )
    public ClickAction Action;
    public List<Element> Elements;

    public static class Element
    {
        public int Type;
        public String Title;
        public String BgColor;
        public String Color;
        public Media Icon;
        public boolean IsSteady;
        @JsonDeserialize(using = EntityUtils.CustomJsonClickActionDeserializer.class )
        public ClickAction Action;

        public static final int TYPE_BUTTON = 1;
        public static final int TYPE_BADGE = 2;
        public static final int TYPE_LABEL = 3;
    }
}
