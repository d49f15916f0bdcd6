package com.talnebex.manmamanam.content.model.server.cloud.socket.packet;

import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;

import java.util.List;

/**
 * Bodies of the packets the chat server sends to the app. Each packet's type is the simple name of
 * its body class.
 */
public class ResponseMessage {

    public static class HandshakeResponse {
        public boolean ok;
        public String msg;
    }

    /**
     * status is "OK" when the subscription is granted.
     */
    public static class SubscribeResponse {
        public RequestMessage.Peer peer;
        public String status;
    }

    /**
     * Answer to LoadMessages, oldest message first.
     */
    public static class MessageList {
        public RequestMessage.Peer peer;
        public String direction;
        public List<PacketMessage.Message> messages;
    }

    public static class MessageSent {
        public PacketMessage.Message message;
    }

    public static class MessageNotSent {
        public PacketMessage.Message message;
        public String reason;
    }

    public static class NewMessage {
        public PacketMessage.Message message;
    }

    /**
     * by has seen message (one of the receiver's own) and everything before it.
     */
    public static class MessageSeen {
        public RequestMessage.Peer peer;
        public PacketMessage.Member by;
        public PacketMessage.Message message;
    }

    public static class MessageDeleted {
        public RequestMessage.Peer peer;
        public PacketMessage.Member by;
        public PacketMessage.Message message;
    }

    /**
     * kind is the byte read by ChatServiceMessage.MessageKind.valueOf.
     */
    public static class ServiceMessage {
        public RequestMessage.Peer peer;
        public int kind;
        public String text;
    }

    /**
     * The receiver was removed from the chat peer names.
     */
    public static class Kicked {
        public RequestMessage.Peer peer;
        public int kind;
        public String text;
    }

    /**
     * flag bit 1 set: user came online in the group; clear: user left. onlineCount counts the
     * group's online users after the change.
     */
    public static class GroupUsersStatus {
        public RequestMessage.Peer peer;
        public PacketMessage.Member user;
        public int flag;
        public int onlineCount;
    }

    public static class UsersList {
        public RequestMessage.Peer peer;
        public List<PacketMessage.Member> users;
    }

    /**
     * What sender is doing, with the bits of RequestMessage.Peer_UpdateStatus.
     */
    public static class PeerStatus {
        public RequestMessage.Peer peer;
        public PacketMessage.Member sender;
        public int status;
    }

    /**
     * The receiver's rights in the chat, packed as AllowActions and SendingOptions read them.
     */
    public static class AllowActionsUpdate {
        public RequestMessage.Peer peer;
        public int allowActions;
        public int sendingOptions;
    }

    public static class ConsultationStopped {
        public RequestMessage.Peer peer;
    }
}
