/*
 * Declares the chat data-access contract: it starts and stops against a list of ZigorServer
 * entries, subscribes to a ChatContext, and sends, loads, moderates and rates messages within that
 * context. Most message operations take the ChatContext as their first argument and return void,
 * so they give the caller no result directly.
 */
package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaUploadSlot;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;

import java.util.List;

public interface ChatDao {
    public boolean isListening();

    /**
     * getZigorServers returns the same List<ZigorServer> type this method accepts, so its result
     * can be passed straight in.
     */
    public void start(List<ZigorServer> serversList);

    public boolean isRunning();

    public void stop();

    public void subscribe(ChatContext chatContext);

    public void unsubscribe(ChatContext chatContext);

    public void initMessages(ChatContext chatContext);

    public void sendTextMessage(ChatContext chatContext, ChatMessage message);

    public void sendImageMessage(ChatContext chatContext, ChatMessage message);

    public void sendVoiceMessage(ChatContext chatContext, ChatMessage message);

    public void kickUser(ChatContext chatContext, User user);

    public void kickUserByMessage(ChatContext chatContext, User user, ChatMessage message);

    public void powerKickUser(ChatContext chatContext, User user, String reason);

    public void loadNewerMessages(ChatContext chatContext, ChatMessage newestMessage);

    public void sendMessageStatus(ChatContext chatContext, ChatMessage chatMessage);

    public void loadPreviousMessages(ChatContext chatContext, ChatMessage oldestMessage);

    public void deleteMessage(ChatContext chatContext, ChatMessage chatMessage);

    /**
     * Takes both a placeholder message and the message being answered.
     */
    public void sendReply(ChatContext chatContext, ChatMessage placeholderMessage, ChatMessage messageToReplyTo);

    public void sendRate(ChatContext chatContext, RateChatMessage rateChatMessage);

    public void stopConsultation(ChatContext chatContext);

    public void reportMessage(ChatContext chatContext, ChatMessage chatMessage, int reason);

    /**
     * Mirrors getMediaByIdQuery's id-plus-key parameters, just as getUploadUri mirrors
     * getMediaUploadUriQuery's int media type.
     */
    public Media getMediaById(long id, byte[] mGUID);

    public MediaUploadSlot getUploadUri(int mediaType);

    List<ZigorServer> getZigorServers();
}
