/*
 * Loads a user's profile and stores edits to it. Both calls send a request from the query builder,
 * read the body into a reply class and pass it through processResponse. The payload comes back
 * only on a successful reply, and null otherwise.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.model.dao.UserProfileDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

public class RemoteUserProfileDaoImpl extends RemoteBaseDaoImpl implements UserProfileDao
{
    @Override
    public UserProfile load(long userId)
    {
        HttpRequest query = serverManager.getQueryBuilder().loadUserProfileQuery(userId);
        String response = serverManager.getResponse(query).body;

        GetUserProfileResponse profileResponse = deserializeJson(response, GetUserProfileResponse.class);
        processResponse(profileResponse);
        return profileResponse != null && profileResponse.isSuccessful ? profileResponse.profile : null;
    }

    /**
     * Returns the profile the server stored, or null when the update failed or had no reply.
     */
    @Override
    public UserProfile store(UserProfile userProfile)
    {
        HttpRequest query = serverManager.getQueryBuilder().updateUserQuery(userProfile);
        String response = serverManager.getResponse(query).body;

        // The update reply is read with RemoteUserDaoImpl's UpdateProfileResponse, whose Data
        // field holds the stored profile, so changes to that class change this result too.
        RemoteUserDaoImpl.UpdateProfileResponse updateResponse = deserializeJson(response, RemoteUserDaoImpl.UpdateProfileResponse.class);
        processResponse(updateResponse);
        return updateResponse != null && updateResponse.isSuccessful ? updateResponse.Data : null;
    }

    public static class GetUserProfileResponse extends SimpleResponse
    {
        public UserProfile profile;
    }
}
