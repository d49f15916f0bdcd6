package com.talnebex.manmamanam.content.common.entity;

/**
 * The conversation a chat action or event belongs to: type 1 is a single chat whose id is the peer's
 * UserId, type 2 a public group or consultation whose id is the group's Id. Two contexts are equal
 * when both id and type match.
 */
public class ChatContext {
    public long id;
    public int type;

    public ChatContext() {
    }

    public ChatContext(long id, int type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatContext that = (ChatContext) o;

        return id == that.id && type == that.type;
    }

    @Override
    public int hashCode() {
        return 31 * (int) (id ^ (id >>> 32)) + type;
    }
}
