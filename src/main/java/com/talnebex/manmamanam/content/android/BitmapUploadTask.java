package com.talnebex.manmamanam.content.android;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Uploads a bitmap as a JPEG at quality 90, the encoding the profile photo upload uses too.
 */
public class BitmapUploadTask extends UploadTask<Bitmap> {

    public BitmapUploadTask(Context context, DownloadCallback callback, Bitmap bitmap) {
        super(context, callback, bitmap);
    }

    @Override
    protected byte[] getBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getResource().compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return baos.toByteArray();
    }
}
