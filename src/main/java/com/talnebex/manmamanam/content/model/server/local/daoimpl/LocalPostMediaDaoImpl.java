package com.talnebex.manmamanam.content.model.server.local.daoimpl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.ContentMedia;
import com.talnebex.manmamanam.content.common.entity.MediaContainer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The links between stored posts and their media containers (Content.PostMedias).
 */
public class LocalPostMediaDaoImpl extends BaseDaoImpl<ContentMedia, Long> {
    public LocalPostMediaDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ContentMedia.class);
    }

    /**
     * Replaces the post's links with links to medias, in list order. The containers must already
     * be stored.
     */
    public void setMedias(Content content, List<MediaContainer> medias) throws SQLException {
        DeleteBuilder<ContentMedia, Long> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("content_id", content.PostId);
        deleteBuilder.delete();
        for (int i = 0; i < medias.size(); i++) {
            ContentMedia link = new ContentMedia();
            link.content = content;
            link.media = medias.get(i);
            link.position = i;
            create(link);
        }
    }

    /**
     * The stored containers of the post, in list order.
     */
    public List<MediaContainer> getMedias(Content content) throws SQLException {
        List<MediaContainer> medias = new ArrayList<>();
        for (ContentMedia link : queryBuilder().orderBy("position", true).where().eq("content_id", content.PostId).query())
            medias.add(link.media);
        return medias;
    }
}
