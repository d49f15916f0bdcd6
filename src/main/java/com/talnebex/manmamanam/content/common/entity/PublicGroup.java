package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

/**
 * A group chat: a public group, or a private consultation with an expert. Its Id is the id of its
 * chat context. AllowActions and SendingOptions arrive as packed integers.
 */
public class PublicGroup extends StandardEntity {
    public long Id;
    public String Name;
    public Media Icon;
    /**
     * Hex color such as "3F51B5" used to tint the group's pictures and background.
     */
    public String Overlay;
    public TimeTable TimeTable;
    @JsonDeserialize(using = EntityUtils.CustomJsonAllowActionsDeserializer.class)
    public AllowActions AllowActions;
    @JsonDeserialize(using = EntityUtils.CustomJsonSendingOptionsDeserializer.class)
    public SendingOptions SendingOptions;
}
