/*
 * Extends ServerDao with notification handling: it pushes a token and toggles one
 * NotificationType, reporting success as a boolean for each, and reads the current settings back
 * as a list.
 */
package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.NotificationSetting;
import com.talnebex.manmamanam.content.common.entity.NotificationType;

import java.util.List;

public interface SettingsDao extends ServerDao{

    public boolean updateNotificationToken(String notificationToken);

    public boolean updateNotificationSettings(NotificationType type, boolean enabled);

    public List<NotificationSetting> getNotificationSettings();


}
