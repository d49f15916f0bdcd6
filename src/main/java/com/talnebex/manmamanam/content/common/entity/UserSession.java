package com.talnebex.manmamanam.content.common.entity;

/**
 * The logged-in user together with the session the server gave on login.
 */
public class UserSession extends StandardEntity {
    private User user;
    private long sessionID;
    private long sessionSecret;

    public UserSession(User user, long sessionID, long sessionSecret) {
        this.user = user;
        this.sessionID = sessionID;
        this.sessionSecret = sessionSecret;
    }

    public User getUser() {
        return user;
    }

    public long getSessionID() {
        return sessionID;
    }

    public long getSessionSecret() {
        return sessionSecret;
    }
}
