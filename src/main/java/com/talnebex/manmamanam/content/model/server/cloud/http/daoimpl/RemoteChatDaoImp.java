/*
 * Chat DAO for the HTTP side. getZigorServers, getUploadUri and getMediaById share one path: the
 * server manager's query builder makes a request, getResponse sends it, the body is mapped into a
 * nested response class, processResponse broadcasts any unsuccessful reply, and the payload or
 * null is returned. The inherited setServerManager must run before these methods, since they read
 * the inherited serverManager field.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaUploadSlot;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;
import com.talnebex.manmamanam.content.model.dao.ChatDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.util.List;

/**
 * In this DAO only getZigorServers, getUploadUri and getMediaById reach the HTTP server.
 */
public class RemoteChatDaoImp extends RemoteBaseDaoImpl implements ChatDao {
    @Override
    public void sendTextMessage(ChatContext chatContext, ChatMessage chatMessage) {

    }

    @Override
    public void sendReply(ChatContext chatContext, ChatMessage chatMessage, ChatMessage replyTo) {

    }

    @Override
    public void sendImageMessage(ChatContext chatContext, ChatMessage chatMessage) {

    }

    @Override
    public void sendVoiceMessage(ChatContext chatContext, ChatMessage chatMessage) {

    }

    @Override
    public void sendMessageStatus(ChatContext chatContext, ChatMessage chatMessage) {

    }

    @Override
    public void deleteMessage(ChatContext chatContext, ChatMessage chatMessage) {

    }

    @Override
    public void kickUser(ChatContext chatContext, User user) {

    }

    @Override
    public void powerKickUser(ChatContext chatContext, User user, String reason) {

    }

    @Override
    public void kickUserByMessage(ChatContext chatContext, User user, ChatMessage chatMessage) {

    }

    @Override
    public void reportMessage(ChatContext chatContext, ChatMessage chatMessage, int reportType) {

    }

    @Override
    public void stopConsultation(ChatContext chatContext) {

    }

    @Override
    public void sendRate(ChatContext chatContext, RateChatMessage chatMessage) {

    }

    @Override
    public void subscribe(ChatContext chatContext) {

    }

    @Override
    public void unsubscribe(ChatContext chatContext) {

    }

    @Override
    public void initMessages(ChatContext chatContext) {

    }

    @Override
    public void loadPreviousMessages(ChatContext chatContext, ChatMessage firstChatMessage) {

    }

    @Override
    public void loadNewerMessages(ChatContext chatContext, ChatMessage lastChatMessage) {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isListening() {
        return false;
    }

    @Override
    public void start(List<ZigorServer> server) {

    }

    @Override
    public void stop() {

    }

    @Override
    public List<ZigorServer> getZigorServers() {
        HttpRequest request = serverManager.getQueryBuilder().getZigorServersQuery();
        String strResponse = serverManager.getResponse(request).body;
        GetZigorServersResponse response = deserializeJson(strResponse, GetZigorServersResponse.class);
        processResponse(response);
        // Servers is returned even when isSuccessful is false. By then any failure has already
        // been broadcast by processResponse.
        return response != null ? response.Servers : null;
    }

    @Override
    public MediaUploadSlot getUploadUri(int mediaType) {
        // mediaType is passed to the query builder as given; this method does not check its range.
        HttpRequest request = serverManager.getQueryBuilder().getMediaUploadUriQuery(mediaType);
        String strResponse = serverManager.getResponse(request).body;
        GetUploadUriResponse response = deserializeJson(strResponse, GetUploadUriResponse.class);
        processResponse(response);
        MediaUploadSlot mediaUploadSlot = null;
        // A slot is built only for a parsed, successful reply. A failed reply therefore returns
        // null after the error broadcast, not a slot with empty fields.
        if (response != null && response.isSuccessful) {
            mediaUploadSlot = new MediaUploadSlot();
            // The slot pairs the media record with the upload URI that came in the same reply;
            // both are copied as parsed.
            mediaUploadSlot.media = response.media;
            mediaUploadSlot.uploadUri = response.uploadUri;
        }
        return mediaUploadSlot;
    }

    @Override
    public Media getMediaById(long mediaId, byte[] mGUID) {
        // mGUID goes to the query builder as given; it is not read or checked here.
        HttpRequest request = serverManager.getQueryBuilder().getMediaByIdQuery(mediaId, mGUID);
        String strResponse = serverManager.getResponse(request).body;
        GetMediaResponse response = deserializeJson(strResponse, GetMediaResponse.class);
        processResponse(response);
        // Unlike getUploadUri, this returns the media field without checking isSuccessful.
        return response != null ? response.media : null;
    }

    public static class GetZigorServersResponse extends SimpleResponse {
        /**
         * getZigorServers reads this list directly, so the field name must stay as it is.
         */
        public List<ZigorServer> Servers;
    }

    public static class GetUploadUriResponse extends SimpleResponse {
        /**
         * These two fields are read only by getUploadUri, which moves them into a MediaUploadSlot.
         */
        public String uploadUri;
        public Media media;
    }

    public static class GetMediaResponse extends SimpleResponse {
        public Media media;
    }

}
