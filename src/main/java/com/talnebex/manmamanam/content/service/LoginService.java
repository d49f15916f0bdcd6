package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.common.ServerMetaData;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.LoginDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteLoginDaoImpl;

/**
 * Login by phone number: ask for a one-time code, then verify it. The phone number goes out as the
 * country prefix followed by the number without its leading zero, e.g. "98" and "09123456789"
 * give "989123456789".
 */
public class LoginService extends AbsService
{
    private LoginDao remoteDao = daoManager.getDao(RemoteLoginDaoImpl.class, ServerType.REMOTE);

    static String phoneNumber(String phonePrefix, String phoneNumber)
    {
        String prefix = phonePrefix == null ? "" : Util.englishNumbers(phonePrefix).replaceAll("[^\\d]", "");
        String number = phoneNumber == null ? "" : Util.englishNumbers(phoneNumber).replaceAll("[^\\d]", "");
        return prefix + number.replaceFirst("^0+", "");
    }

    /**
     * Asks for a code sent by verificationType ("sms" or "voicecall"). Null when the server did not
     * answer.
     */
    public LoginResponse login(String phonePrefix, String phoneNumber, String verificationType, String lang)
    {
        String installationId = ApplicationContext.getInstance().getFromPreferences("PREF_INSTALLATION_ID", null, false);
        return remoteDao.login(phoneNumber(phonePrefix, phoneNumber), verificationType, installationId, lang);
    }

    /**
     * Asks again for a code, possibly by another verificationType.
     */
    public LoginResponse resend(String phonePrefix, String phoneNumber, String verificationType, String lang)
    {
        return login(phonePrefix, phoneNumber, verificationType, lang);
    }

    /**
     * Verifies the typed code, registering this device's key and push registration id (the app's
     * version already goes out in every request's User-Agent).
     */
    public LoginResponse verify(LoginResponse loginResponse, String phonePrefix, String phoneNumber, String verificationCode,
                                byte[] deviceKey, String registrationId, String versionCode)
    {
        return remoteDao.verify(phoneNumber(phonePrefix, phoneNumber), Util.englishNumbers(verificationCode).trim(), registrationId, deviceKey);
    }

    /**
     * The server's version control data, or null when it did not answer.
     */
    public ServerMetaData getServerMetaData()
    {
        return remoteDao.getServerMetaData();
    }
}
