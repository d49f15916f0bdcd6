package com.talnebex.manmamanam.content.android;

import android.content.Context;

import com.talnebex.manmamanam.content.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads the bytes of a file as they are, such as a recorded voice message.
 */
public class FileUploadTask extends UploadTask<File> {

    public FileUploadTask(Context context, DownloadCallback callback, File file) {
        super(context, callback, file);
    }

    @Override
    protected byte[] getBytes() throws IOException {
        return Util.readAll(new FileInputStream(getResource()));
    }
}
