/*
 * Reads and writes UserProfile rows in the local database by OrmLite primary key. Both methods
 * catch SQLException, log it and return null, so a null result means either a missing row or a
 * failed access.
 */
package com.talnebex.manmamanam.content.model.server.local.daoimpl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.dao.UserProfileDao;

import java.sql.SQLException;

/**
 * Profiles stored locally, keyed by UserId. Their User and ChildrenInfo rows are stored by the
 * service that stores the profile.
 */
public class LocalUserProfileDaoImpl extends BaseDaoImpl<UserProfile, Long> implements UserProfileDao {
    private static final String TAG = "LocalUserProfileDao";

    public LocalUserProfileDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UserProfile.class);
    }

    @Override
    public UserProfile load(long userId) {
        try {
            return queryForId(userId);
        } catch (SQLException e) {
            Log.w(TAG, "Unable to load the profile of " + userId + ": " + e);
            return null;
        }
    }

    @Override
    public UserProfile store(UserProfile userProfile) {
        try {
            // Writes only the profile row, inserting on a new key and updating otherwise, so
            // storing the same user twice keeps one row.
            createOrUpdate(userProfile);
            return userProfile;
        } catch (SQLException e) {
            Log.w(TAG, "Unable to store the profile of " + userProfile.UserId + ": " + e);
            return null;
        }
    }
}
