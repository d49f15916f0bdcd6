package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.PageCategory;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.PageDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemotePageDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalPageDaoImpl;

import java.util.List;

/**
 * Pages and topics, subscribing to them, and the interests chosen at the first run.
 */
public class PageService extends AbsService
{
    private static final String TAG = "PageService";

    private PageDao remoteDao = daoManager.getDao(RemotePageDaoImpl.class, ServerType.REMOTE);
    private LocalPageDaoImpl localDao = daoManager.getDao(LocalPageDaoImpl.class, ServerType.LOCAL);

    /**
     * The page from the server, then stored; without an answer, the stored copy (null if none).
     */
    public Page load(long pageId)
    {
        Page page = remoteDao.load(pageId);
        try
        {
            if (page != null)
                cascadeStoreLocal(Page.class, page, null);
            else
                page = localDao.queryForId(pageId);
        } catch (Exception e)
        {
            Log.w(TAG, "Unable to use the stored page " + pageId + ": " + e);
        }
        return page;
    }

    /**
     * The explore tab's categories with their pages and topics; null without an answer.
     */
    public List<PageCategory> getPageCategories()
    {
        return remoteDao.getPageCategories();
    }

    /**
     * Subscribes the user to the page; returns whether the server accepted it, null without an
     * answer.
     */
    public Boolean subscribe(Page page)
    {
        Boolean result = remoteDao.subscribe(page);
        updateLocal(page);
        return result;
    }

    public Boolean unsubscribe(Page page)
    {
        Boolean result = remoteDao.unsubscribe(page);
        updateLocal(page);
        return result;
    }

    private void updateLocal(Page page)
    {
        try
        {
            if (localDao.idExists(page.Id))
                localDao.update(page);
        } catch (Exception e)
        {
            Log.w(TAG, "Unable to update the stored page " + page.Id + ": " + e);
        }
    }

    /**
     * The topics offered at the first run, or null without an answer.
     */
    public IntroData getIntroData()
    {
        return remoteDao.getIntroData();
    }

    /**
     * Saves the chosen topics as the user's interests; true when accepted, null without an answer.
     */
    public Boolean setIntroData(List<IntroTopic> topics)
    {
        return remoteDao.setIntroData(topics);
    }
}
