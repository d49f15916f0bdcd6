package com.talnebex.manmamanam.content.common.entity;

/**
 * Which kinds of message may be sent in one chat, sent by the server packed into one integer:
 * 1 text, 2 image, 4 voice, 8 video, 16 audio file, 32 document, 64 contact, 128 location. For
 * example, 7 allows text, images and voice.
 */
public class SendingOptions extends StandardEntity {
    public boolean text;
    public boolean image;
    public boolean voice;
    public boolean video;
    public boolean audio;
    public boolean file;
    public boolean contact;
    public boolean location;

    public static SendingOptions from(int flags) {
        SendingOptions sendingOptions = new SendingOptions();
        sendingOptions.text = (flags & 1) != 0;
        sendingOptions.image = (flags & 2) != 0;
        sendingOptions.voice = (flags & 4) != 0;
        sendingOptions.video = (flags & 8) != 0;
        sendingOptions.audio = (flags & 16) != 0;
        sendingOptions.file = (flags & 32) != 0;
        sendingOptions.contact = (flags & 64) != 0;
        sendingOptions.location = (flags & 128) != 0;
        return sendingOptions;
    }
}
