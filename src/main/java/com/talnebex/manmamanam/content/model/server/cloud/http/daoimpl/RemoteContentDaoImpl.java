/*
 * Remote DAO for content posts: the feed, paged and related lists, single items, likes and
 * bookmarks. The read methods build a request with the query builder, send it with getResponse,
 * map the body with deserializeJson, let processResponse broadcast any failure, and return the
 * Posts or Post field. like and unlike use sendCommand instead and update the item locally without
 * reading a reply. The bookmark methods update the item only after a successful reply.
 * setServerManager must run before any of these.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.model.IServerManager;
import com.talnebex.manmamanam.content.model.dao.ContentDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;
import com.talnebex.manmamanam.content.model.server.cloud.http.RemoteServerManager;

import java.util.List;

public class RemoteContentDaoImpl extends RemoteBaseDaoImpl implements ContentDao {
    /**
     * This private field hides the inherited serverManager. The setServerManager override below
     * fills only this field, and every method in this class reads it.
     */
    private RemoteServerManager serverManager;

    @Override
    public List<Content> getContentFeedForUser(long lastIndex) {
        // lastIndex is passed to the query builder unchanged.
        HttpRequest request =  serverManager.getQueryBuilder().contentFeedForUserQuery(lastIndex);
        String strResponse = serverManager.getResponse(request).body;
        GetContentResponse response = deserializeJson(strResponse, GetContentResponse.class);
        processResponse(response);
        return response != null ? response.Posts : null;
    }

    @Override
    public List<Content> getContentList(Page page, long contentId) {
        // page and contentId both go into the query; the list comes back in the same
        // GetContentResponse shape as the feed.
        HttpRequest request =  serverManager.getQueryBuilder().contentListQuery(page, contentId);
        String strResponse = serverManager.getResponse(request).body;
        GetContentResponse response = deserializeJson(strResponse, GetContentResponse.class);
        processResponse(response);
        return response != null ? response.Posts : null;
    }

    @Override
    public Content getContent(long id) {
        HttpRequest request =  serverManager.getQueryBuilder().singleContentById(id);
        String strResponse = serverManager.getResponse(request).body;
        SingleContentResponse response = deserializeJson(strResponse, SingleContentResponse.class);
        processResponse(response);
        // Reads the single Post from SingleContentResponse, unlike the list methods, which read
        // Posts.
        return response != null ? response.Post : null;
    }

    @Override
    public boolean save(List<Content> items) {
        return false;
    }

    @Override
    public boolean save(Content item) {
        return false;
    }

    @Override
    public void setServerManager(IServerManager serverManager) {
        this.serverManager = (RemoteServerManager) serverManager;
    }

    @Override
    public int like(Content item) {
        HttpRequest request =  serverManager.getQueryBuilder().likeContentQuery(item.LLID);
        // sendCommand receives the request and no reply body is read. The item is marked liked as
        // soon as that call returns.
        serverManager.sendCommand(request);
        item.setLiked(true);
        // The returned count is derived locally, not fetched. With a people param holding
        // likeCount 4, this returns 5; without a people param it returns -1.
        return item.getPeopleParam() != null ? item.getPeopleParam().getLikeCount() + 1 : -1;
    }

    @Override
    public int unlike(Content item) {
        HttpRequest request =  serverManager.getQueryBuilder().unlikeContentQuery(item.LLID);
        serverManager.sendCommand(request);
        item.setLiked(false);
        // Mirrors like: a likeCount of 5 gives 4, and a missing people param gives -1.
        return item.getPeopleParam() != null ? item.getPeopleParam().getLikeCount() - 1 : -1;
    }

    @Override
    public void clear() {

    }

    @Override
    public Content remove(Content item) {
        return null;
    }

    @Override
    public void retain(long remainCount) {

    }

    @Override
    public void bookmark(Content item) {
        HttpRequest request =  serverManager.getQueryBuilder().bookmarkQuery(item);
        String strResponse = serverManager.getResponse(request).body;
        SimpleResponse response = deserializeJson(strResponse, SimpleResponse.class);
        processResponse(response);
        // The flag changes only on a parsed, successful reply. On a failure it stays as it was,
        // after processResponse has broadcast the error.
        if(response  != null && response.isSuccessful)
            item.setIsBookmarked(true);
    }

    @Override
    public void unBookmark(Content item) {
        HttpRequest request =  serverManager.getQueryBuilder().unBookmarkQuery(item);
        String strResponse = serverManager.getResponse(request).body;
        SimpleResponse response = deserializeJson(strResponse, SimpleResponse.class);
        processResponse(response);
        // Same rule as bookmark: the flag is cleared only after the server confirms success.
        if(response != null && response.isSuccessful)
            item.setIsBookmarked(false);
    }

    @Override
    public List<Content> getBookmarkedContents() {
        // The query is built with a fixed -1L; this method takes no paging argument of its own.
        HttpRequest request =  serverManager.getQueryBuilder().myBookmarksQuery(-1L);
        String strResponse = serverManager.getResponse(request).body;
        GetBookmarksResponse response = deserializeJson(strResponse, GetBookmarksResponse.class);
        processResponse(response);
        return response == null ? null : response.Posts;
    }

    @Override
    public List<Content> getRelatedContent(long contentId) {
        HttpRequest request =  serverManager.getQueryBuilder().getContentQueryRelated(contentId);
        String strResponse = serverManager.getResponse(request).body;
        GetContentResponse response = deserializeJson(strResponse, GetContentResponse.class);
        processResponse(response);
        return response != null ? response.Posts : null;
    }

    public static class LikeResponse extends RemoteBaseDaoImpl.SimpleResponse{
        public int likeCount;
    }

    public static class SingleContentResponse extends RemoteBaseDaoImpl.SimpleResponse {
        public Content Post;
    }

    /**
     * GetBookmarksResponse and GetContentResponse both carry a Posts list. getBookmarkedContents
     * reads the former, and the feed, paged and related methods read the latter.
     */
    public static class GetBookmarksResponse extends SimpleResponse
    {
        public List<Content> Posts;
    }

    public static class GetContentResponse extends SimpleResponse{
        public List<Content> Posts;
    }
}
