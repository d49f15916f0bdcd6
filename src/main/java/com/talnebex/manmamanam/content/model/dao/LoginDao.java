package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.ServerMetaData;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;

/**
 * Login by phone number and one-time code, and the server's metadata.
 */
public interface LoginDao {
    /**
     * Asks for a code to be sent by verificationType ("sms" or "voicecall"). Returns null when
     * there is no reply.
     */
    LoginResponse login(String phoneNumber, String verificationType, String deviceId, String lang);

    /**
     * Sends the code the user typed with this device's key; a successful reply carries the session.
     */
    LoginResponse verify(String phoneNumber, String code, String deviceId, byte[] deviceKey);

    ServerMetaData getServerMetaData();
}
