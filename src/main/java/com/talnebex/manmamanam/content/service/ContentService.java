package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.MediaContainer;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.RelatedContentsWrapper;
import com.talnebex.manmamanam.content.common.entity.Review;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.dao.CommentDao;
import com.talnebex.manmamanam.content.model.dao.ContentDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteCommentDaoImpl;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteContentDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalContentDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalPostMediaDaoImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts, their likes, bookmarks and comments. Posts read from the server are kept in the local
 * database while the content cache is on (UserConfig.cacheSettings), so the feed and opened posts
 * can be shown without the server; OptimizeService prunes them.
 */
public class ContentService extends AbsService
{
    private static final String TAG = "ContentService";

    private ContentDao remoteDao = daoManager.getDao(RemoteContentDaoImpl.class, ServerType.REMOTE);
    private LocalContentDaoImpl localDao = daoManager.getDao(LocalContentDaoImpl.class, ServerType.LOCAL);
    private LocalPostMediaDaoImpl localPostMediaDao = daoManager.getDao(LocalPostMediaDaoImpl.class, ServerType.LOCAL);
    private CommentDao remoteCommentDao = daoManager.getDao(RemoteCommentDaoImpl.class, ServerType.REMOTE);

    /**
     * The user's home feed, 20 posts a page after lastContentId (-1 for the newest). fromLocal
     * reads the stored feed instead of the server's.
     */
    public List<Content> getContentList(boolean fromLocal, long lastContentId)
    {
        if (fromLocal)
            return localDao.getContentFeedForUser(lastContentId);
        List<Content> contents = remoteDao.getContentFeedForUser(lastContentId);
        storeLocal(contents);
        return contents;
    }

    /**
     * The posts of a page or topic, 20 a page after lastContentId.
     */
    public List<Content> getContentList(Page page, long lastContentId)
    {
        List<Content> contents = remoteDao.getContentList(page, lastContentId);
        storeLocal(contents);
        return contents;
    }

    /**
     * The full post from the server; without an answer, the stored copy (null if none).
     */
    public Content getContent(long id)
    {
        Content content = remoteDao.getContent(id);
        if (content != null)
        {
            content.isFullContent = true;
            if (isCacheEnabled())
                store(content);
        }
        else
        {
            content = localDao.getContent(id);
            if (content != null && content.isFullContent)
            {
                try
                {
                    content.PostMedias = localPostMediaDao.getMedias(content);
                } catch (Exception e)
                {
                    Log.w(TAG, "Unable to read the medias of post " + id + ": " + e);
                }
            }
        }
        return content;
    }

    public RelatedContentsWrapper getRelatedContents(long contentId)
    {
        List<Content> contents = remoteDao.getRelatedContent(contentId);
        if (contents == null)
            return null;
        RelatedContentsWrapper wrapper = new RelatedContentsWrapper();
        wrapper.relatedContents = contents;
        return wrapper;
    }

    /**
     * Marks the post liked, on the server and in the stored copy, and keeps the new like count.
     */
    public void like(Content content)
    {
        int likeCount = remoteDao.like(content);
        if (likeCount >= 0)
            content.PeopleParam.LikeCount = likeCount;
        localDao.like(content);
    }

    public void unlike(Content content)
    {
        int likeCount = remoteDao.unlike(content);
        if (likeCount >= 0)
            content.PeopleParam.LikeCount = likeCount;
        localDao.unlike(content);
    }

    /**
     * Bookmarks the post on the server; once accepted it is stored, so bookmarks can be read
     * without the server.
     */
    public void bookmark(Content content)
    {
        remoteDao.bookmark(content);
        if (content.isBookmarked)
            store(content);
    }

    public void unBookmark(Content content)
    {
        remoteDao.unBookmark(content);
        if (!content.isBookmarked)
            localDao.unBookmark(content);
    }

    /**
     * The bookmarked posts from the server; without an answer, the stored ones.
     */
    public List<Content> getBookmarkedContents()
    {
        List<Content> contents = remoteDao.getBookmarkedContents();
        if (contents == null)
            return localDao.getBookmarkedContents();
        storeLocal(contents);
        return contents;
    }

    //region Comments
    /**
     * The comments on the source clid, after the comment nextToken (-1 for the newest).
     */
    public List<Comment> getComments(long clid, long nextToken)
    {
        return remoteCommentDao.getComments(clid, nextToken);
    }

    public List<Review> getReviews(long clid, long nextToken)
    {
        return remoteCommentDao.getReviews(clid, nextToken);
    }

    public List<Comment> getReplies(long commentId, long nextToken)
    {
        return remoteCommentDao.getReplies(commentId, nextToken);
    }

    /**
     * Sends comment (its CLID and Text); returns it as the server stored it, or null.
     */
    public Comment sendComment(Comment comment)
    {
        return remoteCommentDao.sendComment(comment);
    }

    public Comment sendReply(Comment comment, long replyTo)
    {
        return remoteCommentDao.sendReply(comment, replyTo);
    }

    public Review sendReview(Review review)
    {
        return remoteCommentDao.sendReview(review);
    }

    public boolean deleteComment(Comment comment)
    {
        return remoteCommentDao.deleteComment(comment);
    }

    public boolean reportComment(Comment comment)
    {
        return remoteCommentDao.reportComment(comment);
    }
    //endregion

    private static boolean isCacheEnabled()
    {
        return UserConfig.cacheSettings == null || UserConfig.cacheSettings.contentCacheEnabled;
    }

    private void storeLocal(List<Content> contents)
    {
        if (contents == null || !isCacheEnabled())
            return;
        for (Content content : contents)
        {
            if (!content.IsAd)
                store(content);
        }
    }

    /**
     * Stores the post with its page, media and counters, and, for a full post, its medias. A
     * failure is only logged: the local copy is a cache.
     */
    private void store(Content content)
    {
        try
        {
            Content local = localDao.getContent(content.PostId);
            cascadeStoreLocal(Content.class, content, local);
            if (content.isFullContent && content.PostMedias != null)
            {
                List<MediaContainer> medias = new ArrayList<>();
                for (MediaContainer container : content.PostMedias)
                {
                    if (container.Media == null)
                        continue;
                    container.id = container.Media.MediaId;
                    cascadeStoreLocal(MediaContainer.class, container, null);
                    medias.add(container);
                }
                localPostMediaDao.setMedias(content, medias);
            }
        } catch (Exception e)
        {
            Log.w(TAG, "Unable to store post " + content.PostId + ": " + e);
        }
    }
}
