package com.talnebex.manmamanam.content.common.entity;

/**
 * What the current user may do with a comment. On the wire it is one integer of packed flags
 * (see EntityUtils.CustomJsonCommentConfigDeserializer); id holds that packed value.
 */
public class CommentConfig extends StandardEntity {
    public int id;
    public boolean isDeletable;
    public boolean isEditable;
    public boolean isReplyEnable;
    public boolean isReportable;

    public boolean isReplyEnable() {
        return isReplyEnable;
    }

    /**
     * Packs the four flags into id: 1 deletable, 2 editable, 4 reply enabled, 8 reportable.
     */
    public void generateId() {
        id = (isDeletable ? 1 : 0) | (isEditable ? 2 : 0) | (isReplyEnable ? 4 : 0) | (isReportable ? 8 : 0);
    }
}
