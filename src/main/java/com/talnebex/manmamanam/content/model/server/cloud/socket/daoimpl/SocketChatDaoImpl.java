/*
 * Turns ChatDao calls into request bodies for the shared SocketServerManager; no method waits for
 * or returns a server answer. Each call builds one RequestMessage body, fills its peer from the
 * ChatContext with toPeer, converts any ChatMessage with toWire and passes the body to the
 * manager's send. setServerManager must be called before any other method. The media, upload-slot
 * and server lookups throw UnsupportedOperationException.
 */
package com.talnebex.manmamanam.content.model.server.cloud.socket.daoimpl;

import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaUploadSlot;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;
import com.talnebex.manmamanam.content.model.IServerManager;
import com.talnebex.manmamanam.content.model.dao.ChatDao;
import com.talnebex.manmamanam.content.model.dao.ServerDao;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.SocketServerManager;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;

import java.util.List;

/**
 * Chat access through the chat server's socket. Every request is queued and this returns at once;
 * the answers arrive as packets, read by MessageParser through receivePacket. Servers, upload slots
 * and media are the HTTP DAO's (RemoteChatDaoImp).
 */
public class SocketChatDaoImpl implements ChatDao, ServerDao {
    private SocketServerManager serverManager;

    @Override
    public void setServerManager(IServerManager serverManager) {
        // The cast throws ClassCastException for any other IServerManager.
        this.serverManager = (SocketServerManager) serverManager;
    }

    @Override
    public boolean isListening() {
        return serverManager.isListening();
    }

    @Override
    public void start(List<ZigorServer> serversList) {
        // The manager ignores this while it is already running.
        serverManager.start(serversList);
    }

    @Override
    public boolean isRunning() {
        return serverManager.isRunning();
    }

    @Override
    public void stop() {
        serverManager.stop();
    }

    /**
     * The next packet from the chat server, or null when none arrives within timeoutMillis.
     */
    public PacketMessage receivePacket(long timeoutMillis) throws InterruptedException {
        // Besides server packets, this yields the MessageNotSent packets the manager makes itself
        // when a message cannot go out.
        return serverManager.receive(timeoutMillis);
    }

    @Override
    public void subscribe(ChatContext chatContext) {
        RequestMessage.Subscribe subscribe = new RequestMessage.Subscribe();
        subscribe.peer = toPeer(chatContext);
        serverManager.send(subscribe);
    }

    @Override
    public void unsubscribe(ChatContext chatContext) {
        RequestMessage.Unsubscribe unsubscribe = new RequestMessage.Unsubscribe();
        unsubscribe.peer = toPeer(chatContext);
        serverManager.send(unsubscribe);
    }

    @Override
    public void initMessages(ChatContext chatContext) {
        // INIT carries no anchor; the field stays null and is left out of the JSON.
        loadMessages(chatContext, "INIT", null);
    }

    @Override
    public void loadPreviousMessages(ChatContext chatContext, ChatMessage oldestMessage) {
        loadMessages(chatContext, "OLDER", oldestMessage);
    }

    @Override
    public void loadNewerMessages(ChatContext chatContext, ChatMessage newestMessage) {
        loadMessages(chatContext, "NEWER", newestMessage);
    }

    private void loadMessages(ChatContext chatContext, String direction, ChatMessage anchor) {
        RequestMessage.LoadMessages loadMessages = new RequestMessage.LoadMessages();
        loadMessages.peer = toPeer(chatContext);
        loadMessages.direction = direction;
        // A null anchor is allowed and is simply left out of the request.
        if (anchor != null)
            loadMessages.anchor = toWire(anchor);
        serverManager.send(loadMessages);
    }

    @Override
    public void sendTextMessage(ChatContext chatContext, ChatMessage message) {
        // Text, image and voice all take the same path; the difference travels in the message
        // itself, for example media is set only when message.media is not null.
        send(chatContext, message);
    }

    @Override
    public void sendImageMessage(ChatContext chatContext, ChatMessage message) {
        send(chatContext, message);
    }

    @Override
    public void sendVoiceMessage(ChatContext chatContext, ChatMessage message) {
        send(chatContext, message);
    }

    @Override
    public void sendReply(ChatContext chatContext, ChatMessage placeholderMessage, ChatMessage messageToReplyTo) {
        // Sets the reply link on the caller's own placeholder object as well as on the wire copy.
        placeholderMessage.origin = messageToReplyTo;
        placeholderMessage.originType = ChatMessage.MessageOriginType.REPLY;
        send(chatContext, placeholderMessage);
    }

    private void send(ChatContext chatContext, ChatMessage message) {
        RequestMessage.SendMessage sendMessage = new RequestMessage.SendMessage();
        sendMessage.message = toWire(message);
        // Replaces the peer that toWire took from the message's own context, so the chatContext
        // given here wins.
        sendMessage.message.peer = toPeer(chatContext);
        // A SendMessage body is tracked as pending by the manager, so a lost connection comes back
        // as MessageNotSent.
        serverManager.send(sendMessage);
    }

    @Override
    public void sendMessageStatus(ChatContext chatContext, ChatMessage chatMessage) {
        RequestMessage.MessageStatus messageStatus = new RequestMessage.MessageStatus();
        messageStatus.peer = toPeer(chatContext);
        // The message marks the point up to which the chat has been seen.
        messageStatus.message = toWire(chatMessage);
        serverManager.send(messageStatus);
    }

    @Override
    public void deleteMessage(ChatContext chatContext, ChatMessage chatMessage) {
        RequestMessage.DeleteMessage deleteMessage = new RequestMessage.DeleteMessage();
        deleteMessage.peer = toPeer(chatContext);
        deleteMessage.message = toWire(chatMessage);
        serverManager.send(deleteMessage);
    }

    @Override
    public void kickUser(ChatContext chatContext, User user) {
        // A null message means the user is removed without deleting any message.
        kick(chatContext, user, null);
    }

    @Override
    public void kickUserByMessage(ChatContext chatContext, User user, ChatMessage message) {
        kick(chatContext, user, message);
    }

    private void kick(ChatContext chatContext, User user, ChatMessage message) {
        RequestMessage.Kick kick = new RequestMessage.Kick();
        kick.peer = toPeer(chatContext);
        kick.userId = user.UserId;
        if (message != null)
            kick.message = toWire(message);
        serverManager.send(kick);
    }

    @Override
    public void powerKickUser(ChatContext chatContext, User user, String reason) {
        RequestMessage.PowerKick powerKick = new RequestMessage.PowerKick();
        powerKick.peer = toPeer(chatContext);
        powerKick.userId = user.UserId;
        powerKick.reason = reason;
        serverManager.send(powerKick);
    }

    @Override
    public void reportMessage(ChatContext chatContext, ChatMessage chatMessage, int reason) {
        RequestMessage.Report report = new RequestMessage.Report();
        report.peer = toPeer(chatContext);
        report.message = toWire(chatMessage);
        report.reason = reason;
        serverManager.send(report);
    }

    @Override
    public void sendRate(ChatContext chatContext, RateChatMessage rateChatMessage) {
        RequestMessage.Rate rate = new RequestMessage.Rate();
        rate.peer = toPeer(chatContext);
        // toWire adds the rating because the argument is a RateChatMessage.
        rate.message = toWire(rateChatMessage);
        serverManager.send(rate);
    }

    @Override
    public void stopConsultation(ChatContext chatContext) {
        RequestMessage.StopConsultation stopConsultation = new RequestMessage.StopConsultation();
        stopConsultation.peer = toPeer(chatContext);
        serverManager.send(stopConsultation);
    }

    @Override
    public Media getMediaById(long id, byte[] mGUID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MediaUploadSlot getUploadUri(int mediaType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ZigorServer> getZigorServers() {
        throw new UnsupportedOperationException();
    }

    private static RequestMessage.Peer toPeer(ChatContext chatContext) {
        // Example: a context with type 2 and id 55 gives {"type":2,"peer_id":55}.
        RequestMessage.Peer peer = new RequestMessage.Peer();
        peer.type = chatContext.type;
        peer.peer_id = chatContext.id;
        return peer;
    }

    private static PacketMessage.Message toWire(ChatMessage message) {
        PacketMessage.Message wire = new PacketMessage.Message();
        // Without a context the peer field is left null and is not sent.
        if (message.context != null)
            wire.peer = toPeer(message.context);
        // toMember reads the sender's fields directly, so every message converted here needs a
        // sender.
        wire.sender = toMember(message.sender);
        wire.random = message.random;
        wire.sentTime = message.sentTime;
        wire.dateTime = message.dateTime;
        wire.text = message.messageText;
        if (message.media != null) {
            wire.media = new PacketMessage.Attachment();
            wire.media.id = message.media.MediaId;
            // The key bytes go out as hexadecimal text; Info must be non-null whenever media is
            // set.
            wire.media.guid = Util.toHex(message.media.mGUID);
            wire.media.type = message.media.Type;
            wire.media.width = message.media.Info.width;
            wire.media.height = message.media.Info.height;
            wire.media.duration = message.media.Info.duration;
        }
        if (message.origin != null) {
            wire.origin = toWire(message.origin);
            // The nested origin's own origin is cleared, so only one level is sent: a reply to a
            // reply carries its direct origin and nothing beyond it.
            wire.origin.origin = null;
            // The enum constant's name, such as REPLY; a null type stays null and is omitted.
            wire.originType = message.originType == null ? null : message.originType.name();
        }
        // A RateChatMessage also carries the rater and the score in rate.
        if (message instanceof RateChatMessage) {
            RateChatMessage rateMessage = (RateChatMessage) message;
            wire.rate = new PacketMessage.Rating();
            wire.rate.rater = toMember(rateMessage.rater);
            wire.rate.rate = rateMessage.rate;
        }
        return wire;
    }

    private static PacketMessage.Member toMember(User user) {
        PacketMessage.Member member = new PacketMessage.Member();
        member.id = user.UserId;
        member.nickname = user.Nickname;
        member.firstName = user.FirstName;
        member.lastName = user.LastName;
        // Without a profile picture picId keeps its default of -1.
        if (user.ProfilePic != null)
            member.picId = user.ProfilePic.MediaId;
        return member;
    }
}
