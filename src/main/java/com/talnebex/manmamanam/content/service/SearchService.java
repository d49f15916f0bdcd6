package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.entity.SearchResult;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.SearchDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteSearchDaoImpl;

/**
 * Searches posts, pages and topics on the server.
 */
public class SearchService extends AbsService
{
    private SearchDao remoteDao = daoManager.getDao(RemoteSearchDaoImpl.class, ServerType.REMOTE);

    /**
     * Null when the server did not answer.
     */
    public SearchResult search(String query)
    {
        return remoteDao.search(query);
    }
}
