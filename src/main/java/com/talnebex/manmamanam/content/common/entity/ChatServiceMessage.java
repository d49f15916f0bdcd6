/*
 * A chat element that carries a service message: its text, an optional context and a kind that
 * picks the title shown with it. Equality and hashing use these three fields only, and fields
 * inherited from ChatElement take no part.
 */
package com.talnebex.manmamanam.content.common.entity;

public class ChatServiceMessage extends ChatElement {
    /// <summary>
    ///     The kind of message
    /// </summary>
    public MessageKind kind;


    public enum MessageKind {
        PRIMARY("من مامانم"),        // Notification that does not fall into another category
        SUCCESS("من مامانم"),    // Notify the user of a successful occurrence
        INFO("توجه"),       // Informing users
        WARNING("هشدار"),    // Warn the user
        DANGER("اخطار");     // Notify critical messages to the user
        /**
         * The title is public and not final, and each enum constant exists once, so changing it
         * changes the title for every message of that kind.
         */
        public String title;

        MessageKind(String title) {
            this.title = title;
        }

        /**
         * Maps byte codes 0 to 4 to the kinds in declaration order, and code 10 also maps to
         * DANGER. Any other byte, such as 7 or -1, falls back to PRIMARY instead of throwing as
         * the built-in valueOf(String) does.
         */
        public static MessageKind valueOf(byte kind) {
            switch (kind) {
                case 0:
                    return PRIMARY;
                case 1:
                    return SUCCESS;
                case 2:
                    return INFO;
                case 3:
                    return WARNING;
                case 4:
                case 10:
                    return DANGER;
                default:
                    return PRIMARY;
            }
        }
    }

    public String messageText;
    public ChatContext context;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatServiceMessage that = (ChatServiceMessage) o;

        if (messageText != null ? !messageText.equals(that.messageText) : that.messageText != null) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        return kind == that.kind;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, with a null field counted as 0, so equal
        // messages always get the same hash.
        int result = messageText != null ? messageText.hashCode() : 0;
        result = 31 * result + (context != null ? context.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        return result;
    }
}
