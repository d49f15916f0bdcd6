/*
 * Each method forwards to one of two ChatDao objects taken from DaoManager when the service is
 * built, and returns the DAO's result unchanged. The socket side is begun by start with a server
 * list, such as the one getZigorServers returns, and ended by stop; isRunning and isListening
 * report its state. Every socket method returns void, so its outcome cannot be read from these
 * calls, and sendMessage is the only method that chooses between several DAO calls.
 */
package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaUploadSlot;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.ChatDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteChatDaoImp;
import com.talnebex.manmamanam.content.model.server.cloud.socket.daoimpl.SocketChatDaoImpl;

import java.util.List;

/**
 * Chat actions. The server list, upload slots and media come from the HTTP server; everything else
 * goes through the chat server's socket, whose answers MessageParser delivers.
 */
public class ChatService extends AbsService {
    /**
     * Both fields are typed as ChatDao; the server type passed with each class selects HTTP or
     * socket transport.
     */
    private ChatDao remoteDao = daoManager.getDao(RemoteChatDaoImp.class, ServerType.REMOTE);
    private ChatDao socketDao = daoManager.getDao(SocketChatDaoImpl.class, ServerType.SOCKET);

    public List<ZigorServer> getZigorServers() {
        return remoteDao.getZigorServers();
    }

    public MediaUploadSlot getUploadUri(int mediaType) {
        return remoteDao.getUploadUri(mediaType);
    }

    public Media getMediaById(long mediaId, byte[] mGUID) {
        return remoteDao.getMediaById(mediaId, mGUID);
    }

    public void start(List<ZigorServer> servers) {
        socketDao.start(servers);
    }

    public void stop() {
        socketDao.stop();
    }

    public boolean isRunning() {
        return socketDao.isRunning();
    }

    public boolean isListening() {
        return socketDao.isListening();
    }

    public void subscribeToContext(ChatContext chatContext) {
        socketDao.subscribe(chatContext);
    }

    public void unsubscribeFromContext(ChatContext chatContext) {
        socketDao.unsubscribe(chatContext);
    }

    public void initMessages(ChatContext chatContext) {
        socketDao.initMessages(chatContext);
    }

    public void loadPreviousMessages(ChatContext chatContext, ChatMessage oldestMessage) {
        socketDao.loadPreviousMessages(chatContext, oldestMessage);
    }

    public void loadNewerMessages(ChatContext chatContext, ChatMessage newestMessage) {
        socketDao.loadNewerMessages(chatContext, newestMessage);
    }

    /**
     * A reply goes out as a reply whatever it carries; otherwise type 1 media is an image, type 64
     * a voice message and anything else text.
     */
    public void sendMessage(ChatContext chatContext, ChatMessage message) {
        // A reply needs both an origin and originType REPLY; an origin of any other type falls
        // through to the media checks. Example: voice media with no origin reaches
        // sendVoiceMessage, and a null media reaches sendTextMessage.
        if (message.origin != null && message.originType == ChatMessage.MessageOriginType.REPLY)
            socketDao.sendReply(chatContext, message, message.origin);
        else if (message.media != null && message.media.Type == Media.TYPE_IMAGE)
            socketDao.sendImageMessage(chatContext, message);
        else if (message.media != null && message.media.Type == Media.TYPE_VOICE)
            socketDao.sendVoiceMessage(chatContext, message);
        else
            socketDao.sendTextMessage(chatContext, message);
    }

    public void sendSeenMessage(ChatContext chatContext, ChatMessage chatMessage) {
        // The seen notice goes out through sendMessageStatus, with the message passed unchanged.
        socketDao.sendMessageStatus(chatContext, chatMessage);
    }

    public void deleteMessage(ChatContext chatContext, ChatMessage chatMessage) {
        socketDao.deleteMessage(chatContext, chatMessage);
    }

    public void reportMessage(ChatContext chatContext, ChatMessage chatMessage, int reason) {
        socketDao.reportMessage(chatContext, chatMessage, reason);
    }

    public void kickUser(ChatContext chatContext, User user) {
        socketDao.kickUser(chatContext, user);
    }

    public void kickUserByMessage(ChatContext chatContext, User user, ChatMessage message) {
        socketDao.kickUserByMessage(chatContext, user, message);
    }

    /**
     * Unlike kickUser, this carries a free-text reason on to the socket DAO.
     */
    public void powerKickUser(ChatContext chatContext, User user, String reason) {
        socketDao.powerKickUser(chatContext, user, reason);
    }

    public void sendRate(ChatContext chatContext, RateChatMessage rateChatMessage) {
        socketDao.sendRate(chatContext, rateChatMessage);
    }

    public void stopConsultation(ChatContext chatContext) {
        socketDao.stopConsultation(chatContext);
    }
}
