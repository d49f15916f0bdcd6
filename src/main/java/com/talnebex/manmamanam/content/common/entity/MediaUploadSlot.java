package com.talnebex.manmamanam.content.common.entity;

/**
 * A place reserved on the server for one upload: the media record it will become, and the address
 * the file is sent to.
 */
public class MediaUploadSlot {
    public Media media;
    public String uploadUri;
}
