package com.talnebex.manmamanam.content.model.server.cloud.socket.packet;

import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;

/**
 * Bodies of the packets the app sends to the chat server. Each packet's type is the simple name of
 * its body class.
 */
public class RequestMessage {

    /**
     * A chat peer: type 1 is a user (peer_id is the UserId), type 2 a group or consultation (peer_id
     * is the group's Id). The same pair names a chat context.
     */
    public static class Peer {
        public int type;
        public long peer_id;
    }

    public static class Peer_Single extends Peer {
        public Peer_Single() {
            type = 1;
        }
    }

    public static class Peer_PublicGroup extends Peer {
        public Peer_PublicGroup() {
            type = 2;
        }
    }

    /**
     * Tells receiver what sender is doing; status bits: 1 typing, 2 recording voice, 4 sending a
     * file, 8 sending a video.
     */
    public static class Peer_UpdateStatus {
        public Peer sender;
        public Peer receiver;
        public int status;
    }

    public static class Handshake {
        public long userId;
        public long sessionId;
        public long sessionSecret;
    }

    public static class Subscribe {
        public Peer peer;
    }

    public static class Unsubscribe {
        public Peer peer;
    }

    /**
     * direction is INIT (the latest page), OLDER (the page before anchor) or NEWER (what came
     * after anchor).
     */
    public static class LoadMessages {
        public Peer peer;
        public String direction;
        public PacketMessage.Message anchor;
    }

    public static class SendMessage {
        public PacketMessage.Message message;
    }

    /**
     * The receiver has seen message and everything before it in this chat.
     */
    public static class MessageStatus {
        public Peer peer;
        public PacketMessage.Message message;
    }

    public static class DeleteMessage {
        public Peer peer;
        public PacketMessage.Message message;
    }

    /**
     * Removes a user from the group; when message is given, that message is deleted as well.
     */
    public static class Kick {
        public Peer peer;
        public long userId;
        public PacketMessage.Message message;
    }

    /**
     * Removes a user from every group, giving reason.
     */
    public static class PowerKick {
        public Peer peer;
        public long userId;
        public String reason;
    }

    public static class Report {
        public Peer peer;
        public PacketMessage.Message message;
        public int reason;
    }

    /**
     * Answers a rate message: message names it and carries rate.rate and the comment as text.
     */
    public static class Rate {
        public Peer peer;
        public PacketMessage.Message message;
    }

    public static class StopConsultation {
        public Peer peer;
    }
}
