/*
 * Extends ServerDao with user operations: loading and storing a User, logging out a device,
 * setting a profile picture, and updating status either with no argument or from a
 * Peer_UpdateStatus packet value.
 */
package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;

public interface UserDao extends ServerDao {
    User load(long userId);

    boolean logout(String deviceId );

    User store(User user);

    public Media setProfilePic(long userId, Media media);

    void updateUserStatus();

    void updateUserStatus(RequestMessage.Peer_UpdateStatus status);
}
