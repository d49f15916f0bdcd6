/*
 * Sends login, code verification and server metadata requests. login and verify return the parsed
 * LoginResponse directly without calling processResponse, so a refused login reaches the caller as
 * its own reply object. They return null only when no reply could be parsed. getServerMetaData
 * goes through processResponse and returns metaData only when the reply reports success.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.ServerMetaData;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.model.dao.LoginDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

/**
 * Login replies are handed to the login screens as they are: their message is shown there, so
 * they are not broadcast as errors.
 */
public class RemoteLoginDaoImpl extends RemoteBaseDaoImpl implements LoginDao
{
    @Override
    public LoginResponse login(String phoneNumber, String verificationType, String deviceId, String lang)
    {
        HttpRequest query = serverManager.getQueryBuilder().loginQuery(phoneNumber, verificationType, deviceId, lang);
        return deserializeJson(serverManager.getResponse(query).body, LoginResponse.class);
    }

    @Override
    public LoginResponse verify(String phoneNumber, String code, String deviceId, byte[] deviceKey)
    {
        HttpRequest query = serverManager.getQueryBuilder().verificationQuery(phoneNumber, code, deviceId, deviceKey, null, null, null);
        return deserializeJson(serverManager.getResponse(query).body, LoginResponse.class);
    }

    @Override
    public ServerMetaData getServerMetaData()
    {
        HttpRequest query = serverManager.getQueryBuilder().serverMetaDataQuery();
        GetServerMetaDataResponse response = deserializeJson(serverManager.getResponse(query).body, GetServerMetaDataResponse.class);
        processResponse(response);
        return response != null && response.isSuccessful ? response.metaData : null;
    }

    public static class GetServerMetaDataResponse extends SimpleResponse
    {
        /**
         * This lower-case field name must match the key in the reply body, or metaData stays null
         * even on a successful reply.
         */
        public ServerMetaData metaData;
    }
}
