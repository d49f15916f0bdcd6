package com.talnebex.manmamanam.content.android.notification;

import com.google.firebase.messaging.RemoteMessage;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.NotificationData;

import java.util.Map;

/**
 * Turns the data of a push message into a NotificationData. The message carries "typeName",
 * "title", "alert", "origin" and "actionData", the last one the JSON of the action data that
 * belongs to typeName (e.g. {"PostId":12,"CommentId":40} for "cmntOnPost").
 */
public class NotificationUtils
{
    /**
     * The notification built from a message and the id the next notification gets.
     */
    public static class NotificationDataPair
    {
        private NotificationData notificationData;
        private int lastId;

        public NotificationDataPair(NotificationData notificationData, int lastId)
        {
            this.notificationData = notificationData;
            this.lastId = lastId;
        }

        public NotificationData getNotificationData()
        {
            return notificationData;
        }

        public int getLastId()
        {
            return lastId;
        }
    }

    public static NotificationDataPair createNotificationData(RemoteMessage remoteMessage, int lastId)
    {
        return createNotificationData(remoteMessage.getData(), lastId);
    }

    /**
     * The notification takes lastId as its id; the pair returns lastId + 1 for the next one.
     */
    public static NotificationDataPair createNotificationData(Map<String, String> data, int lastId)
    {
        NotificationData notificationData = new NotificationData();
        notificationData.id = lastId;
        notificationData.typeName = data.get("typeName");
        notificationData.title = data.get("title");
        notificationData.alert = data.get("alert");
        notificationData.origin = data.get("origin");
        notificationData.actionData = createActionData(notificationData.typeName, data.get("actionData"));
        return new NotificationDataPair(notificationData, lastId + 1);
    }

    private static NotificationData.ActionData createActionData(String typeName, String json)
    {
        if ("cmntOnPost".equalsIgnoreCase(typeName))
            return Util.deserializeJson(json, NotificationData.CommentOnPostActionData.class);
        else if ("cmntReply".equalsIgnoreCase(typeName))
            return Util.deserializeJson(json, NotificationData.ReplyOnCommentActionData.class);
        else if ("mediaPlayerNotification".equalsIgnoreCase(typeName))
            return Util.deserializeJson(json, NotificationData.MediaPlayerActionData.class);
        else if ("openPost".equalsIgnoreCase(typeName))
            return Util.deserializeJson(json, NotificationData.OpenPostActionData.class);
        else if ("openPage".equalsIgnoreCase(typeName))
            return Util.deserializeJson(json, NotificationData.OpenPageActionData.class);
        else if ("openWeb".equalsIgnoreCase(typeName))
            return Util.deserializeJson(json, NotificationData.OpenWebActionData.class);
        else if ("doAction".equalsIgnoreCase(typeName))
            return Util.deserializeJson(json, NotificationData.DoActionData.class);
        return null;
    }
}
