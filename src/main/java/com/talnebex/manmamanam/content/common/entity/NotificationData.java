package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;
import com.talnebex.manmamanam.content.common.widget.ClickAction;

/**
 * A received push message: its notification id, texts, origin and, by typeName, the data of the
 * action that opening it performs.
 */
public class NotificationData extends StandardEntity {
    public int id;
    public String typeName;
    public String title;
    public String alert;
    /**
     * Where the message comes from, e.g. "chat:group:&lt;hash&gt;" for a group chat message.
     */
    public String origin;
    public ActionData actionData;

    public static class ActionData extends StandardEntity {
    }

    /**
     * typeName "cmntOnPost": a comment on a post.
     */
    public static class CommentOnPostActionData extends ActionData {
        public long PostId;
        public long CommentId;
    }

    /**
     * typeName "cmntReply": a reply on a comment of a post.
     */
    public static class ReplyOnCommentActionData extends ActionData {
        public long PostId;
        public long CommentId;
    }

    /**
     * typeName "mediaPlayerNotification": the post whose media is playing.
     */
    public static class MediaPlayerActionData extends ActionData {
        public Content content;
    }

    /**
     * typeName "openPost".
     */
    public static class OpenPostActionData extends ActionData {
        public long id;
    }

    /**
     * typeName "openPage": type 1 is a page, any other a topic.
     */
    public static class OpenPageActionData extends ActionData {
        public long id;
        public int type;
        public String color;
        public String name;
    }

    /**
     * typeName "openWeb".
     */
    public static class OpenWebActionData extends ActionData {
        public String url;
    }

    /**
     * typeName "doAction": a click action to dispatch.
     */
    public static class DoActionData extends ActionData {
        // Read as everywhere else, so group actions keep their Context.
        @JsonDeserialize(using = EntityUtils.CustomJsonClickActionDeserializer.class)
        public ClickAction action;
    }
}
