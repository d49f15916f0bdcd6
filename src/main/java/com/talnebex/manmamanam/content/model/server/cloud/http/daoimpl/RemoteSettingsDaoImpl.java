/*
 * Reads and changes notification settings and the device push token over HTTP. Each method builds
 * a request with the query builder, takes the body from the server manager and binds it to a
 * response DTO. That result is then turned into a boolean or a list.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.NotificationSetting;
import com.talnebex.manmamanam.content.common.entity.NotificationType;
import com.talnebex.manmamanam.content.model.dao.SettingsDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.util.List;

public class RemoteSettingsDaoImpl extends RemoteBaseDaoImpl implements SettingsDao
{
    @Override
    public boolean updateNotificationSettings(NotificationType setting, boolean isEnabled)
    {
        //Get Query
        HttpRequest query =  serverManager.getQueryBuilder().updateNotificationSettings(setting,isEnabled);
        //Get response
        String responseStr = serverManager.getResponse(query).body;

        SimpleResponse response = deserializeJson(responseStr, UpdateNotificationResponse.class);
        // True comes from either isSuccessful or an err of 5. A body that can't be bound gives
        // false.
        return response != null && (response.isSuccessful || response.err == 5);
    }

    @Override
    public List<NotificationSetting> getNotificationSettings()
    {
        //Get Query
        HttpRequest query = serverManager.getQueryBuilder().getNotificationSettings();
        //Get response
        String responseStr = serverManager.getResponse(query).body;

        UpdateNotificationResponse response = deserializeJson(responseStr, UpdateNotificationResponse.class);
        processResponse(response);
        // Null covers both a failed bind and a reply without notifySettings, so callers can't tell
        // these apart.
        return response != null ? response.notifySettings : null;
    }

    @Override
    public boolean updateNotificationToken(String token)
    {
        //Get Query
        HttpRequest query =  serverManager.getQueryBuilder().updateDeviceToken(token);

        //Get response
        String responseStr = serverManager.getResponse(query).body;

        SimpleResponse response = deserializeJson(responseStr, SimpleResponse.class);
        processResponse(response);
        return response != null && response.isSuccessful;
    }

    /**
     * This DTO serves both the update and the fetch of notification settings; the update only
     * reads the inherited fields.
     */
    public static class UpdateNotificationResponse extends SimpleResponse
    {
        public List<NotificationSetting> notifySettings;
    }
}
