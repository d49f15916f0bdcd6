/*
 * Local ContentDao over OrmLite: posts are written with createOrUpdate, read singly by id or in
 * pages through the shared page helper, and pruned by retain. Both feed methods run the same query
 * and differ only in whether a page filter is added. like, unlike, bookmark and unBookmark change
 * the passed object first and write it only when its PostId row exists, so an unstored post
 * changes in memory alone. Each method catches SQLException and logs it; the reads then return
 * null and save returns false.
 */
package com.talnebex.manmamanam.content.model.server.local.daoimpl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.dao.ContentDao;

import java.sql.SQLException;
import java.util.List;

/**
 * Posts stored locally, keyed by PostId; lists are newest first by PublishDate, 20 a page, like
 * the server's.
 */
public class LocalContentDaoImpl extends BaseDaoImpl<Content, Long> implements ContentDao {
    private static final String TAG = "LocalContentDao";
    /**
     * Used as the LIMIT of each page query.
     */
    private static final long PAGE_SIZE = 20;

    public LocalContentDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Content.class);
    }

    @Override
    public List<Content> getContentFeedForUser(long lastIndex) {
        return page(null, lastIndex);
    }

    @Override
    public List<Content> getContentList(Page page, long contentId) {
        return page(page, contentId);
    }

    /**
     * The page of posts older than the post lastId (the newest ones when lastId is not stored),
     * of the given page when it is not null.
     */
    private List<Content> page(Page page, long lastId) {
        try {
            // Descending PublishDate puts the newest first; this order is what makes the lt bound
            // below yield the next older page.
            QueryBuilder<Content, Long> queryBuilder = queryBuilder().orderBy("PublishDate", false).limit(PAGE_SIZE);
            // Starts the where clause with a PostId not-null test, so each optional filter below
            // can always be joined with and().
            Where<Content, Long> where = queryBuilder.where().isNotNull("PostId");
            if (page != null)
                where.and().eq("Page_id", page.Id);
            // A lastId of 0 or below, or an id not stored, gives no date bound, so the newest page
            // comes back. Example: lastId 57, stored with PublishDate D, returns up to 20 posts
            // dated strictly before D.
            Content last = lastId > 0 ? queryForId(lastId) : null;
            if (last != null && last.PublishDate != null)
                where.and().lt("PublishDate", last.PublishDate);
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.w(TAG, "Unable to read stored posts: " + e);
            return null;
        }
    }

    /**
     * Null when the post is not stored.
     */
    @Override
    public Content getContent(long id) {
        try {
            return queryForId(id);
        } catch (SQLException e) {
            Log.w(TAG, "Unable to read post " + id + ": " + e);
            return null;
        }
    }

    @Override
    public boolean save(List<Content> items) {
        boolean saved = true;
        // &= keeps false once any save fails but still tries every remaining item; an empty list
        // gives true.
        for (Content item : items)
            saved &= save(item);
        return saved;
    }

    @Override
    public boolean save(Content item) {
        try {
            // Inserts when no row has this id and updates it otherwise, so a post fetched twice is
            // stored once.
            createOrUpdate(item);
            return true;
        } catch (SQLException e) {
            Log.w(TAG, "Unable to store post " + item.PostId + ": " + e);
            return false;
        }
    }

    /**
     * Stores the liked flag of a stored post; returns its like count, or -1 when it has none.
     */
    @Override
    public int like(Content item) {
        item.setLiked(true);
        updateIfStored(item);
        // The count is read from the object as given; this method does not change it.
        return item.getPeopleParam() != null ? item.getPeopleParam().getLikeCount() : -1;
    }

    @Override
    public int unlike(Content item) {
        item.setLiked(false);
        updateIfStored(item);
        return item.getPeopleParam() != null ? item.getPeopleParam().getLikeCount() : -1;
    }

    @Override
    public void bookmark(Content item) {
        item.setIsBookmarked(true);
        updateIfStored(item);
    }

    @Override
    public void unBookmark(Content item) {
        item.setIsBookmarked(false);
        updateIfStored(item);
    }

    private void updateIfStored(Content item) {
        try {
            if (idExists(item.PostId))
                update(item);
        } catch (SQLException e) {
            Log.w(TAG, "Unable to update post " + item.PostId + ": " + e);
        }
    }

    @Override
    public void clear() {
        try {
            // A delete builder with no where clause removes every post row, bookmarked ones
            // included.
            deleteBuilder().delete();
        } catch (SQLException e) {
            Log.w(TAG, "Unable to clear posts: " + e);
        }
    }

    @Override
    public Content remove(Content item) {
        try {
            // deleteById returns the number of rows removed, so 0 means the post was not stored
            // and null comes back.
            return deleteById(item.PostId) > 0 ? item : null;
        } catch (SQLException e) {
            Log.w(TAG, "Unable to remove post " + item.PostId + ": " + e);
            return null;
        }
    }

    /**
     * Deletes every post that is neither bookmarked nor among the remainCount newest.
     */
    @Override
    public void retain(long remainCount) {
        try {
            // Subquery of the PostIds of the remainCount newest posts by PublishDate, bookmarked
            // or not. Example: remainCount 50 with 80 stored, 5 of them bookmarked and older than
            // the newest 50, deletes 25.
            QueryBuilder<Content, Long> newest = queryBuilder().selectColumns("PostId").orderBy("PublishDate", false).limit(remainCount);
            DeleteBuilder<Content, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("isBookmarked", false).and().notIn("PostId", newest);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.w(TAG, "Unable to prune posts: " + e);
        }
    }

    @Override
    public List<Content> getBookmarkedContents() {
        try {
            // Unlike the feed pages this list has no limit and no date bound, so every stored
            // bookmark is returned.
            return queryBuilder().orderBy("PublishDate", false).where().eq("isBookmarked", true).query();
        } catch (SQLException e) {
            Log.w(TAG, "Unable to read bookmarked posts: " + e);
            return null;
        }
    }

    /**
     * Relations between posts are not stored.
     */
    @Override
    public List<Content> getRelatedContent(long contentId) {
        return null;
    }
}
