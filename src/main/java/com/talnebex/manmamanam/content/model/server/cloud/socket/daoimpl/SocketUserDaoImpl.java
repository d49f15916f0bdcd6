/*
 * Exposes a single UserDao operation over the chat socket: updateUserStatus with a
 * Peer_UpdateStatus body is queued on the shared SocketServerManager, and every other method
 * throws UnsupportedOperationException. setServerManager must be called first.
 */
package com.talnebex.manmamanam.content.model.server.cloud.socket.daoimpl;

import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.IServerManager;
import com.talnebex.manmamanam.content.model.dao.UserDao;
import com.talnebex.manmamanam.content.model.server.cloud.socket.SocketServerManager;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;

/**
 * User access through the chat socket: only the user's live status (typing, recording, sending a
 * file) travels this way; everything else is the HTTP DAO's.
 */
public class SocketUserDaoImpl implements UserDao {
    private SocketServerManager serverManager;

    @Override
    public void setServerManager(IServerManager serverManager) {
        // The cast throws ClassCastException for any other IServerManager.
        this.serverManager = (SocketServerManager) serverManager;
    }

    @Override
    public User load(long userId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean logout(String deviceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public User store(User user) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Media setProfilePic(long userId, Media media) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateUserStatus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateUserStatus(RequestMessage.Peer_UpdateStatus status) {
        // Nothing comes back: the status is dropped while the manager is stopped, and otherwise it
        // waits in the queue until a handshake has succeeded.
        serverManager.send(status);
    }
}
