/*
 * Fetches a click action for a given data string from the server over HTTP. The query builder
 * forms the request, the server manager sends it, and the JSON body is mapped onto a response DTO
 * whose action field is built by a custom deserializer.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.model.dao.DynamoCaseDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

public class RemoteDynamoCaseDaoImpl extends RemoteBaseDaoImpl implements DynamoCaseDao
{
    @Override
    public ClickAction getLoopbackAction(String data)
    {
        //Get Query
        HttpRequest query = serverManager.getQueryBuilder().getLoopbackActionQuery(data);

        //Get response
        String responseStr = serverManager.getResponse(query).body;

        // The body is bound to GetLoopbackActionResponse, and the code allows for a null result,
        // returning null in that case instead of throwing.
        GetLoopbackActionResponse getLoopbackActionResponse = deserializeJson(responseStr, GetLoopbackActionResponse.class);
        processResponse(getLoopbackActionResponse);
        return getLoopbackActionResponse == null ? null : getLoopbackActionResponse.action;
    }

    public static class GetLoopbackActionResponse extends SimpleResponse
    {
        /**
         * ClickAction is built by the EntityUtils deserializer instead of Jackson's default bean
         * mapping.
         */
        @JsonDeserialize(using = EntityUtils.CustomJsonClickActionDeserializer.class)
        public ClickAction action;
    }
}
