package com.talnebex.manmamanam.content.common.entity;

/**
 * A request to rate a conversation, answered by the rater alone. rate is 0 until the rater picks
 * 1 to 5 stars; messageText then holds the optional comment.
 */
public class RateChatMessage extends ChatMessage {
    public User rater;
    public int rate;
}
