/*
 * Receives push messages, turns each one into a NotificationData through NotificationUtils, and
 * posts it as a system notification. A static counter is passed into NotificationUtils and
 * replaced by the value it returns, so IDs carry over from message to message within the process.
 * Group chat messages share one fixed ID and keep their history in a preference. Each new chat
 * message therefore rebuilds a single inbox-style notification, while other messages get a
 * big-text style. Tapping opens a web URL for openWeb messages and otherwise opens LoginActivity
 * with the data attached.
 */
package com.talnebex.manmamanam.content.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.NotificationData;
import com.talnebex.manmamanam.content.common.widget.ClickAction;

import java.text.MessageFormat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Fixed ID for all group chat notifications, so each new one replaces the previous one in the
     * tray.
     */
    public final static int INCOMING_MESSAGE_NOTIFICATION_ID = -500;
    private static int lastID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        NotificationUtils.NotificationDataPair nDataPair = NotificationUtils.createNotificationData(remoteMessage, lastID);
        NotificationData nData = nDataPair.getNotificationData();


        // Stores the counter that NotificationUtils returns, for use with the next message.
        lastID = nDataPair.getLastId();

        sendNotification(nData);
    }

    private void sendNotification(NotificationData data) {
        String message = data.alert;
        int id = data.id;
        String title = data.title;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_logo_manmamanam)
                .setAutoCancel(true)
                .setLargeIcon(null)
                .setSound(defaultSoundUri)
                .setColor(ContextCompat.getColor(this, R.color.appMainColor))
                .setContentText(message)
                .setContentTitle(title);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        NotificationCompat.Style style = null;

        PendingIntent pendingIntent = null;
        boolean needSetIntent = false;
        // Only origins of the form chat:group:hash with exactly three colon-separated parts get
        // the inbox style; other origins fall through to the default style.
        if(data.origin != null && data.origin.startsWith("chat:group:")){
            String[] s = data.origin.split(":");
            if(s.length == 3){
                String groupHashId = s[2];
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                String lastMessages = ApplicationContext.getInstance().getFromPreferences("PREF_LAST_CHAT_MESSAGES", null, false);
                // Newlines are stripped because the stored history uses newline as its separator
                // and must keep one line per message.
                String uniqueMsgText = data.title +": "+ data.alert.replace("\n", "");
                // Stored lines carry the group hash and a colon as a prefix, for example
                // abc:Title: hi.
                String uniqueMsg = groupHashId+":"+uniqueMsgText;
                inboxStyle.addLine(uniqueMsgText);
                if(lastMessages != null && !lastMessages.isEmpty()) {
                    String[] mes = lastMessages.split("\n");
                    if(mes.length > 4)
                        inboxStyle.setSummaryText(MessageFormat.format("+{0} مورد دیگر", mes.length-4));
                    // Lists stored messages newest first, at most four of them; with 6 stored, i
                    // runs from 5 down to 2 and the summary shows +2.
                    for(int i=mes.length-1; i>=Math.max(0, mes.length-4); i--){
                        // Drops the prefix using the current group's hash length, so abc:Title: hi
                        // becomes Title: hi.
                        String m = mes[i].substring(groupHashId.length() + 1);
                        inboxStyle.addLine(m);

                    }
                    // The count includes the message just received, so 3 stored messages plus this
                    // one gives 4.
                    notificationBuilder.setContentText(MessageFormat.format("{0} پیام جدید", mes.length+1));
                    notificationBuilder.setContentTitle(getString(R.string.app_name));
                }
                style = inboxStyle;
                data.id = INCOMING_MESSAGE_NOTIFICATION_ID;
                id = INCOMING_MESSAGE_NOTIFICATION_ID;
                // Appends this message to the history only after the old lines were read, so it
                // appears once, as the first line.
                ApplicationContext.getInstance().saveInPreferences("PREF_LAST_CHAT_MESSAGES", (lastMessages != null && !lastMessages.isEmpty() ? lastMessages+"\n" : "") + uniqueMsg, false);
                inboxStyle.setBigContentTitle(data.title);
                inboxStyle.setBigContentTitle(getString(R.string.app_name));
            }



        }
        if(!needSetIntent){
            // openWeb messages open their URL in a viewer; without URL data the method returns and
            // nothing is posted.
            if("openWeb".equalsIgnoreCase(data.typeName))
            {
                NotificationData.OpenWebActionData actionData = (NotificationData.OpenWebActionData)data.actionData;
                if(actionData != null && actionData.url != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(actionData.url));

                    pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
                }
                else
                    return;
            }
            else
            {
                if("doAction".equalsIgnoreCase(data.typeName))
                {
                    NotificationData.DoActionData actionData = (NotificationData.DoActionData)data.actionData;

                    // action localy:
                    if(actionData.action.Type == ClickAction.TYPE_DO_LOOPBACK || actionData.action.Type == ClickAction.TYPE_GROUP || actionData.action.Type == ClickAction.TYPE_OPEN_PRIVATE_CLASS)
                    {
                        // For loopback, group and private class actions, observers are told to
                        // refresh at once, before any tap.
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.refreshBundle);
                    }
                }

                // Every message other than openWeb, doAction included, opens LoginActivity with
                // the data, and CLEAR_TOP with SINGLE_TOP reuses an existing instance.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("FROM_NOTIFICATION", true);
                intent.putExtra("NOTIFICATION_DATA", data);
                // Using the notification ID as the request code keeps a separate PendingIntent per
                // ID, and FLAG_UPDATE_CURRENT replaces the extras when an ID repeats, as it does
                // for group chat.
                pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        notificationBuilder.setContentIntent(pendingIntent);
        // Messages without the inbox style get an expandable big-text view of the full message.
        if(style == null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(message);
            style = bigTextStyle;
        }
        notificationBuilder.setStyle(style);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();



        // Posting with an ID that is already shown replaces that notification.
        notificationManager.notify(id, notification);

    }

    /**
     * Builds a custom layout with the launcher icon and the given title, description and time
     * text.
     */
    private RemoteViews getComplexNotificationView(String title, String desc, String time)
    {
        RemoteViews notificationView = new RemoteViews("com.talnebex.manmamanam.content.android", R.layout.notification_layout);
        notificationView.setImageViewResource(R.id.imagenotileft,R.mipmap.ic_launcher);
        notificationView.setTextViewText(R.id.title,title);
        notificationView.setTextViewText(R.id.text,desc);
        notificationView.setTextViewText(R.id.notifDate,time);
        return notificationView;
    }

}
