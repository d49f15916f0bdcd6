package com.talnebex.manmamanam.content.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the bytes of a file as they are, such as a recorded voice message.
 */
public class FileUploadTask extends UploadTask<File> {

    public FileUploadTask(Context context, DownloadCallback callback, File file) {
        super(context, callback, file);
    }

    @Override
    protected byte[] getBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(getResource());
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
