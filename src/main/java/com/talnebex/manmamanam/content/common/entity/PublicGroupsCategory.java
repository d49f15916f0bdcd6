package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class PublicGroupsCategory extends StandardEntity {
    public long Id;
    public String Name;
    public String Description;
    public String Overlay;
    public Media Cover;
    public List<PublicGroup> Groups;
    /**
     * Users online in all groups of this category, refreshed by a separate request.
     */
    public long OnlineUsers;
    /**
     * Whether the category's row is unfolded on screen.
     */
    @JsonIgnore
    public boolean isExpanded;
}
