package com.talnebex.manmamanam.content.service;

import android.graphics.Bitmap;

import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.MediaDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteMediaDaoImpl;

/**
 * Media on the server.
 */
public class MediaService extends AbsService
{
    private MediaDao remoteDao = daoManager.getDao(RemoteMediaDaoImpl.class, ServerType.REMOTE);

    /**
     * Uploads bitmap as the user's new profile picture and returns its Media (only MediaId set);
     * UserService.setProfilePic then makes it the picture.
     */
    public Media uploadProfilePic(long userId, Bitmap bitmap)
    {
        return remoteDao.uploadProfilePic(userId, bitmap);
    }

    /**
     * The address the emoji set is downloaded from (EmojiV2.loadEmojies).
     */
    public String getEmojiesPath()
    {
        return remoteDao.getEmojiesPath();
    }
}
