package com.talnebex.manmamanam.content.common.entity;

/**
 * One chat message. The sending client sets the sender, random and sentTime, and the server echoes
 * them unchanged; together they identify the message, so equals and hashCode use exactly these
 * three. messageStatus, sendingType, senderColor and the selection flags exist only on the device.
 */
public class ChatMessage extends ChatElement {

    public enum Status {
        SENDING,
        SENT,
        SEEN,
        NOT_SENT
    }

    /**
     * SERVICE marks a message written by the server itself (sender UserId 0).
     */
    public enum SendingType {
        OUTGOING,
        INCOMING,
        SERVICE
    }

    public enum MessageOriginType {
        REPLY,
        FORWARD
    }

    public enum UserType {
        NORMAL,
        GROUP_ADMIN,
        EXPERT
    }

    /**
     * A named role of the sender in this conversation, shown with its own color.
     */
    public static class SenderRole {
        public String roleName;
        public int color;
    }

    public User sender;
    public ChatContext context;
    public int random;
    /**
     * Milliseconds since the epoch, set by the sending client.
     */
    public long sentTime;
    /**
     * Milliseconds since the epoch; the time shown and used for the day headers.
     */
    public long dateTime;
    public String messageText;
    public Media media;
    public ChatMessage origin;
    public MessageOriginType originType;
    public UserType userType = UserType.NORMAL;
    public SenderRole senderRole;
    public Status messageStatus;
    public SendingType sendingType;
    public int senderColor;

    private boolean selected;
    private boolean highlighted;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMessage)) return false;

        ChatMessage that = (ChatMessage) o;

        return random == that.random && sentTime == that.sentTime && sender.UserId == that.sender.UserId;
    }

    @Override
    public int hashCode() {
        int result = (int) (sender.UserId ^ (sender.UserId >>> 32));
        result = 31 * result + random;
        result = 31 * result + (int) (sentTime ^ (sentTime >>> 32));
        return result;
    }
}
