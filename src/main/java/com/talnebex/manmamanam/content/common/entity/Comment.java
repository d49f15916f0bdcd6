/*
 * Models a comment as the server sends it, with nested Replies of the same type, a Date through
 * the custom date converters and a commentConfig carried as one packed integer. Equality by Id
 * makes two separately received copies compare equal.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

import java.util.Date;
import java.util.List;

/**
 * A comment on a source (a post or an instructor, named by its CLID), with its first replies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment extends StandardEntity {
    public long Id;
    public long CLID;
    public User User;
    public String Text;

    @JsonDeserialize(using = EntityUtils.CustomJsonDateDeserializer.class)
    @JsonSerialize(using = EntityUtils.CustomJsonDateSerializer.class)
    public Date Date;

    /**
     * The server's total, which may exceed Replies.size() because Replies holds only the first
     * replies.
     */
    public int ReplyCount;
    public List<Comment> Replies;

    @JsonDeserialize(using = EntityUtils.CustomJsonCommentConfigDeserializer.class)
    @JsonSerialize(using = EntityUtils.CustomJsonCommentConfigSerializer.class)
    public CommentConfig commentConfig;

    /**
     * Identity is Id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Id == ((Comment) o).Id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit Id into an int as Long.hashCode does, consistent with equals.
        return (int) (Id ^ (Id >>> 32));
    }
}
