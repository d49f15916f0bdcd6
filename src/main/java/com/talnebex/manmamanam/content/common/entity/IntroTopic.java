package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A topic offered at the first run for choosing the user's interests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntroTopic extends StandardEntity {
    public long Id;
    public String Name;
    /**
     * Hex color of the topic's overlay, as PageAdapter.parseHexColor reads it.
     */
    public String Color;
    public Media Image;

    /**
     * Selection state on the topics screen; not sent.
     */
    @JsonIgnore
    public boolean isSelected;
}
