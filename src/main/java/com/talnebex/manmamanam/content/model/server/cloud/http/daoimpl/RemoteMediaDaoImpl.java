/*
 * Reads and uploads media through the HTTP server manager. Loading a stream and looking up file
 * info both take their path from the query builder's mediaPath, so they address the same remote
 * object for a given Media. Uploading a profile picture takes two round trips: first the server is
 * asked for an upload URI, then the JPEG bytes are sent there and the new media id is read from
 * the reply.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import android.graphics.Bitmap;

import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.model.FileInfo;
import com.talnebex.manmamanam.content.model.dao.MediaDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RemoteMediaDaoImpl extends RemoteBaseDaoImpl implements MediaDao
{
    //region Add Media
    @Override
    public Media saveMedia(Media media)
    {
        return null;
    }
    //endregion

    //region Get
    @Override
    public Media loadMedia(Media rawMedia) throws IOException
    {
        String path = serverManager.getQueryBuilder().mediaPath(rawMedia);
        // The caller's own Media object is given the stream and returned, so the caller ends up
        // holding an open stream.
        rawMedia.setInputStream(serverManager.loadInputStream(path));
        return rawMedia;
    }

    @Override
    public FileInfo getMediaInfo(Media rawMedia) throws IOException
    {
        String path = serverManager.getQueryBuilder().mediaPath(rawMedia);
        return serverManager.getFileInfo(path);
    }

    @Override
    public Media uploadProfilePic(long userID, Bitmap bitmap)
    {
        HttpRequest query = serverManager.getQueryBuilder().uploadProfilePic();
        String responseStr = serverManager.getResponse(query).body;
        UploadProfilePicResponse uploadProfilePicResponse = deserializeJson(responseStr, UploadProfilePicResponse.class);
        processResponse(uploadProfilePicResponse);
        // If the first reply can't be bound, no image bytes are compressed or sent.
        if (uploadProfilePicResponse == null)
            return null;
        String uploadPath = uploadProfilePicResponse.mediaUploadUri;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is encoded as JPEG at quality 90 out of 100, and all of it is held in memory
        // before the upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] imageBytes = baos.toByteArray();
        String response = serverManager.upload(uploadPath, imageBytes);
        UploadProfilePicFinalResponse finalResponse = deserializeJson(response, UploadProfilePicFinalResponse.class);
        processResponse(finalResponse);
        if (finalResponse == null)
            return null;
        // Only the id is set on the returned Media; its other fields keep their defaults.
        Media media = new Media();
        media.setMediaId(finalResponse.mediaId);
        return media;
    }

    @Override
    public String getEmojiesPath()
    {
        return serverManager.getQueryBuilder().emojiesPath();
    }
    //endregion

    //region DTO
    private static class UploadProfilePicFinalResponse extends SimpleResponse
    {
        public long mediaId;
    }

    private static class UploadProfilePicResponse extends SimpleResponse
    {
        public String mediaUploadUri;
    }
    //endregion
}
