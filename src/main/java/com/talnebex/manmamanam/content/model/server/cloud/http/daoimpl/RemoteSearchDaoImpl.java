/*
 * Runs a text search. It sends the request from searchQuery, reads the reply as SearchResponse and
 * passes it through processResponse. The result comes back only when the reply reports success;
 * otherwise the method returns null.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.SearchResult;
import com.talnebex.manmamanam.content.model.dao.SearchDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

public class RemoteSearchDaoImpl extends RemoteBaseDaoImpl implements SearchDao
{
    @Override
    public SearchResult search(String query)
    {
        HttpRequest request = serverManager.getQueryBuilder().searchQuery(query);
        SearchResponse response = deserializeJson(serverManager.getResponse(request).body, SearchResponse.class);
        processResponse(response);
        return response != null && response.isSuccessful ? response.result : null;
    }

    public static class SearchResponse extends SimpleResponse
    {
        public SearchResult result;
    }
}
