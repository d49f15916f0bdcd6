package com.talnebex.manmamanam.content.common.entity;

/**
 * A member of a group chat as the chat server lists it. Two entries are equal when they name the
 * same user.
 */
public class ChatUser {
    public User user;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return user.UserId == ((ChatUser) o).user.UserId;
    }

    @Override
    public int hashCode() {
        return (int) (user.UserId ^ (user.UserId >>> 32));
    }
}
