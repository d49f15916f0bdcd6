/*
 * Loads and updates user data over HTTP: a basic profile lookup, a profile update, setting a
 * profile picture from an already uploaded media id, and logout. Each call builds a request with
 * the query builder, takes the body from the server manager, and binds it to a response DTO. It
 * runs processResponse before picking out its result. Both status-update methods throw instead of
 * calling the server.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.model.dao.UserDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;

public class RemoteUserDaoImpl extends RemoteBaseDaoImpl implements UserDao
{
    @Override
    public User load(long userID)
    {
        //get Query
        HttpRequest query = serverManager.getQueryBuilder().loadBasicUserQuery(userID);

        //get Response
        String response = serverManager.getResponse(query).body;

        GetBasicUserResponse basicUserResponse = deserializeJson(response, GetBasicUserResponse.class);
        processResponse(basicUserResponse);
        return basicUserResponse == null ? null : basicUserResponse.profile;
    }

    @Override
    public User store(User user)
    {
        // The update query takes a UserProfile, so the user is wrapped before sending.
        UserProfile userProfile = new UserProfile();
        userProfile.User = user;

        //get Query
        HttpRequest query = serverManager.getQueryBuilder().updateUserQuery(userProfile);

        //get Response
        String response = serverManager.getResponse(query).body;

        UpdateProfileResponse updateProfileResponse = deserializeJson(response, UpdateProfileResponse.class);
        processResponse(updateProfileResponse);
        // On any failure the caller's own user is returned unchanged, so a non-null result does
        // not show the update succeeded. On success the server's copy is returned instead.
        return updateProfileResponse != null && updateProfileResponse.isSuccessful && updateProfileResponse.Data != null ?
                updateProfileResponse.Data.User : user;
    }

    @Override
    public Media setProfilePic(long userID, Media propic)
    {
        // Only the media id is sent, so propic must already hold the id from an upload. A null
        // propic throws NullPointerException here.
        HttpRequest query = serverManager.getQueryBuilder().setProfilePic(propic.getMediaId());
        String responseStr = serverManager.getResponse(query).body;
        SetProfilePicResponse setProfilePicResponse = deserializeJson(responseStr, SetProfilePicResponse.class);
        processResponse(setProfilePicResponse);
        return setProfilePicResponse == null ? null : setProfilePicResponse.media;
    }

    @Override
    public void updateUserStatus()
    {
        // Callers of either status-update method get UnsupportedOperationException from this
        // implementation.
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateUserStatus(RequestMessage.Peer_UpdateStatus status)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean logout(String deviceId)
    {
        // Logout returns true only when the reply parses and reports isSuccessful.
        HttpRequest query = serverManager.getQueryBuilder().logoutQuery();
        String responseStr = serverManager.getResponse(query).body;
        SimpleResponse response = deserializeJson(responseStr, SimpleResponse.class);

        processResponse(response);
        return response != null && response.isSuccessful;
    }

    public static class GetBasicUserResponse extends SimpleResponse
    {
        public User profile;
    }

    public static class UpdateProfileResponse extends SimpleResponse
    {
        /**
         * A nested profile whose User field is what store returns on success.
         */
        public UserProfile Data;
    }

    public static class SetProfilePicResponse extends SimpleResponse
    {
        public Media media;
    }
}
