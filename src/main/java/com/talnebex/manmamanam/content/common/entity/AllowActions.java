package com.talnebex.manmamanam.content.common.entity;

/**
 * What the current user may do in one chat, sent by the server packed into one integer:
 * 1 copy, 2 reply, 4 delete own messages, 8 save media to the gallery, 16 delete others'
 * messages, 32 kick users, 64 view the member list, 128 stop a consultation. For example, 15
 * gives copy, reply, delete own messages and save to gallery.
 */
public class AllowActions extends StandardEntity {
    public boolean copy;
    public boolean reply;
    public boolean deleteSelfMessages;
    public boolean downloadToGallery;
    public boolean deleteOthersMessage;
    public boolean kickUsers;
    public boolean viewGroupUsers;
    public boolean stopConsultation;

    public static AllowActions from(int flags) {
        AllowActions allowActions = new AllowActions();
        allowActions.copy = (flags & 1) != 0;
        allowActions.reply = (flags & 2) != 0;
        allowActions.deleteSelfMessages = (flags & 4) != 0;
        allowActions.downloadToGallery = (flags & 8) != 0;
        allowActions.deleteOthersMessage = (flags & 16) != 0;
        allowActions.kickUsers = (flags & 32) != 0;
        allowActions.viewGroupUsers = (flags & 64) != 0;
        allowActions.stopConsultation = (flags & 128) != 0;
        return allowActions;
    }
}
