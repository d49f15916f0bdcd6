/*
 * Shared base for the remote DAOs. It holds the RemoteServerManager that subclasses send requests
 * through, turns JSON bodies into objects, and broadcasts server-reported failures. Subclasses
 * deserialize a response body and then pass the result to processResponse. That method raises the
 * errorResponseReceived callback with err and msg whenever a parsed reply has isSuccessful false.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;
import com.talnebex.manmamanam.content.model.IServerManager;
import com.talnebex.manmamanam.content.model.dao.ServerDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.RemoteServerManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RemoteBaseDaoImpl implements ServerDao{
    /**
     * Package-private, so subclasses in this package read it directly. It stays null until
     * setServerManager runs, so a subclass query made before then throws NullPointerException at
     * getQueryBuilder.
     */
    RemoteServerManager serverManager;

    @Override
    public void setServerManager(IServerManager serverManager) {
        // The cast throws ClassCastException for any IServerManager that is not a
        // RemoteServerManager.
        this.serverManager = (RemoteServerManager) serverManager;
    }

    protected void processResponse(SimpleResponse response) {
        // Null responses and successful ones pass silently; only a parsed reply marked
        // unsuccessful is broadcast.
        if(response != null && !response.isSuccessful) {
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.errorResponseReceived, response.err, response.msg);
        }
    }

    public Map<String, Object> deserializeJsonMap(String json) {
        Map<String, Object> map = null;
        try {
            // A fresh mapper is configured on every call. Dates go through EntityUtils' custom
            // deserializer, and unknown JSON keys are ignored instead of failing the parse.
            SimpleModule module = new SimpleModule();
            module.addDeserializer(Date.class, new EntityUtils.CustomJsonDateDeserializer());
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(module);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            TypeFactory typeFactory = mapper.getTypeFactory();
            MapType mapType = typeFactory.constructMapType(
                    HashMap.class, String.class, Object.class);
            map = mapper.readValue(json, mapType);
        } catch (IOException e) {
            // IOException is printed and swallowed, so a body that cannot be parsed makes this
            // return null.
            e.printStackTrace();
        }
        return map;
    }

    public <T> T deserializeJson(String json, Class<T> c) {
        return Util.deserializeJson(json, c);
    }

    public <T> List<T> deserializeJsonList(String json, Class<T> c) {
        List<T> list = null;
        try {
            SimpleModule module = new SimpleModule();
            module.addDeserializer(Date.class, new EntityUtils.CustomJsonDateDeserializer());
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(module);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The collection type carries c, so each element is built as T rather than left as a
            // generic map.
            list = mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, c));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Like deserializeJsonMap, this returns null when parsing fails.
        return list;
    }

    /**
     * err and msg are what processResponse forwards to observers.
     */
    public static abstract class Response {
        public int err;
        public String msg;
    }

    public static class SimpleResponse extends Response {
        public boolean isSuccessful;
    }
}
