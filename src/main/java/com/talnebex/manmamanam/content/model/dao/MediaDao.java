/*
 * Declares media operations: saving and loading Media, fetching a FileInfo before a download,
 * uploading a Bitmap as a profile picture, and giving the emoji path.
 */
package com.talnebex.manmamanam.content.model.dao;

import android.graphics.Bitmap;

import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.model.FileInfo;

import java.io.IOException;

/**
 * Media files and their upload.
 */
public interface MediaDao {
    Media saveMedia(Media media);

    Media loadMedia(Media rawMedia) throws IOException;

    FileInfo getMediaInfo(Media rawMedia) throws IOException;

    Media uploadProfilePic(long userId, Bitmap bitmap);

    String getEmojiesPath();
}
