package com.talnebex.manmamanam.content.model;

/**
 * What the server says about a file before it is downloaded.
 */
public class FileInfo {
    /**
     * Size in bytes, or -1 when the server does not tell it.
     */
    public long length;
    public String contentType;
}
