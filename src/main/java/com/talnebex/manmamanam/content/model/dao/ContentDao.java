package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Page;

import java.util.List;

/**
 * Posts: the user's feed, a page's posts, single posts, likes and bookmarks. lastIndex and
 * contentId are the id of the last post already shown (-1 for the first page).
 */
public interface ContentDao {
    List<Content> getContentFeedForUser(long lastIndex);

    List<Content> getContentList(Page page, long contentId);

    Content getContent(long id);

    boolean save(List<Content> items);

    boolean save(Content item);

    /**
     * Returns the new like count, or -1 when it is not known.
     */
    int like(Content item);

    int unlike(Content item);

    void clear();

    Content remove(Content item);

    /**
     * Keeps only the remainCount newest posts (and the bookmarked ones).
     */
    void retain(long remainCount);

    void bookmark(Content item);

    void unBookmark(Content item);

    List<Content> getBookmarkedContents();

    List<Content> getRelatedContent(long contentId);
}
