/*
 * Forwards notification-setting reads and writes, and the push token update, to the remote
 * settings DAO and returns its answers unchanged, keeping no local copy.
 */
package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.entity.NotificationSetting;
import com.talnebex.manmamanam.content.common.entity.NotificationType;
import com.talnebex.manmamanam.content.model.DaoManager;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.SettingsDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteSettingsDaoImpl;

import java.util.List;

public class SettingsService  extends AbsService
{
    /**
     * Unlike the other services, this field asks DaoManager.getInstance() directly instead of
     * using the inherited daoManager.
     */
    SettingsDao remoteDao = DaoManager.getInstance().getDao(RemoteSettingsDaoImpl.class,ServerType.REMOTE);
    public boolean updateNotificationSettings(NotificationType nt, boolean enabled)
    {
        return remoteDao.updateNotificationSettings(nt, enabled);
    }

    public List<NotificationSetting> getNotificationSettings()
    {
        return remoteDao.getNotificationSettings();
    }
    public boolean updateNotificationToken(String token)
    {
        return remoteDao.updateNotificationToken(token);
    }
}
