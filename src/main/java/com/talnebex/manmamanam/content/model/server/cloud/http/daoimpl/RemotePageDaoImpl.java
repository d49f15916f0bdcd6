/*
 * Loads pages, page categories and intro topics, and sends subscribe, unsubscribe and intro
 * choices. Each call builds a request with the query builder, reads the body into a reply class,
 * passes it through processResponse and picks out the payload. The private send returns a
 * three-state Boolean: null when no reply was parsed, else the reply's isSuccessful. Callers can
 * therefore tell a missing reply from a refusal.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.PageCategory;
import com.talnebex.manmamanam.content.model.dao.PageDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.util.List;

public class RemotePageDaoImpl extends RemoteBaseDaoImpl implements PageDao
{
    @Override
    public Page load(long pageId)
    {
        HttpRequest query = serverManager.getQueryBuilder().getPageProfileQuery(pageId);
        GetPageResponse response = deserializeJson(serverManager.getResponse(query).body, GetPageResponse.class);
        processResponse(response);
        return response != null && response.isSuccessful ? response.page : null;
    }

    @Override
    public List<PageCategory> getPageCategories()
    {
        HttpRequest query = serverManager.getQueryBuilder().getPageCategoriesQuery();
        GetPageCategoriesResponse response = deserializeJson(serverManager.getResponse(query).body, GetPageCategoriesResponse.class);
        processResponse(response);
        // Categories come back even when the reply reports failure; only load and getIntroData
        // check isSuccessful.
        return response == null ? null : response.categories;
    }

    /**
     * The page's isSubscribed flag follows a successful reply.
     */
    @Override
    public Boolean subscribe(Page page)
    {
        // page must not be null, since its Id is read before any request is sent.
        Boolean result = send(serverManager.getQueryBuilder().subscribePageQuery(page.Id));
        // Both null and false leave the flag untouched, so isSubscribed changes only after the
        // server confirms.
        if (result != null && result)
            page.isSubscribed = true;
        return result;
    }

    @Override
    public Boolean unsubscribe(Page page)
    {
        Boolean result = send(serverManager.getQueryBuilder().unsubscribePageQuery(page.Id));
        if (result != null && result)
            page.isSubscribed = false;
        return result;
    }

    @Override
    public IntroData getIntroData()
    {
        HttpRequest query = serverManager.getQueryBuilder().getIntroDataQuery();
        GetIntroDataResponse response = deserializeJson(serverManager.getResponse(query).body, GetIntroDataResponse.class);
        processResponse(response);
        if (response == null || !response.isSuccessful)
            return null;
        // The reply carries only topics, so a new IntroData is built around them and its other
        // fields keep their defaults.
        IntroData introData = new IntroData();
        introData.topics = response.topics;
        return introData;
    }

    @Override
    public Boolean setIntroData(List<IntroTopic> topics)
    {
        return send(serverManager.getQueryBuilder().setIntroDataQuery(topics));
    }

    /**
     * Null when there is no reply, else whether it reports success.
     */
    private Boolean send(HttpRequest query)
    {
        SimpleResponse response = deserializeJson(serverManager.getResponse(query).body, SimpleResponse.class);
        processResponse(response);
        return response == null ? null : response.isSuccessful;
    }

    public static class GetPageResponse extends SimpleResponse
    {
        public Page page;
    }

    public static class GetPageCategoriesResponse extends SimpleResponse
    {
        public List<PageCategory> categories;
    }

    public static class GetIntroDataResponse extends SimpleResponse
    {
        public List<IntroTopic> topics;
    }
}
