/*
 * Local UserDao over OrmLite: load and store read and write User rows, and setProfilePic is load,
 * change and store in sequence. Storing also writes the referenced profile picture through the
 * Media DAO from DaoManager, before the user row. Failures in these three are logged and turned
 * into null, and the logout and status calls always throw.
 */
package com.talnebex.manmamanam.content.model.server.local.daoimpl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.DaoManager;
import com.talnebex.manmamanam.content.model.IServerManager;
import com.talnebex.manmamanam.content.model.dao.UserDao;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;

import java.sql.SQLException;

/**
 * Users stored locally, keyed by UserId.
 */
public class LocalUserDaoImpl extends BaseDaoImpl<User, Long> implements UserDao {
    private static final String TAG = "LocalUserDao";

    public LocalUserDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, User.class);
    }

    /**
     * Local DAOs use the database they were made with.
     */
    @Override
    public void setServerManager(IServerManager serverManager) {
    }

    /**
     * Null when the user is not stored.
     */
    @Override
    public User load(long userId) {
        try {
            return queryForId(userId);
        } catch (SQLException e) {
            Log.w(TAG, "Unable to load user " + userId + ": " + e);
            return null;
        }
    }

    /**
     * Stores the user together with the profile picture's Media row.
     */
    @Override
    public User store(User user) {
        try {
            // The Media row goes first so the user's foreign reference points at a stored row; if
            // that write fails, the user row is not written.
            if (user.ProfilePic != null)
                DaoManager.getInstance().createDao(Media.class).createOrUpdate(user.ProfilePic);
            createOrUpdate(user);
            return user;
        } catch (SQLException e) {
            Log.w(TAG, "Unable to store user " + user.UserId + ": " + e);
            return null;
        }
    }

    /**
     * Sets the stored user's picture; returns it, or null when the user is not stored.
     */
    @Override
    public Media setProfilePic(long userId, Media media) {
        User user = load(userId);
        if (user == null)
            return null;
        user.setProfilePic(media);
        // The user is read back first so its other stored fields are kept; store returns null only
        // when the write fails, which gives a null result here.
        return store(user) == null ? null : media;
    }

    @Override
    public boolean logout(String deviceId) {
        // Callers must send logout and status updates through a remote UserDao; this local one
        // throws for each.
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateUserStatus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateUserStatus(RequestMessage.Peer_UpdateStatus status) {
        throw new UnsupportedOperationException();
    }
}
