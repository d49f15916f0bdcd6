/*
 * Shows another ImageView's drawable in a full-screen dialog on black, with one shared listener
 * that dismisses the dialog from either the picture or the close button.
 */
package com.talnebex.manmamanam.content.android.module.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.R;

/**
 * Shows the picture of an image view full screen, on black; a tap on the picture or the close
 * button closes it.
 */
public class ImageViewDialog extends Dialog
{
    private ImageView sourceImageView;

    public ImageViewDialog(Context context, ImageView sourceImageView)
    {
        // The black full-screen theme with no title bar makes the dialog cover the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.sourceImageView = sourceImageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_view);
        ImageView fullImage = (ImageView) findViewById(R.id.fullImage);
        // The source view's drawable is read in onCreate, which runs on the first show, not in the
        // constructor, so the dialog shows what the view holds at that moment.
        fullImage.setImageDrawable(sourceImageView.getDrawable());

        View.OnClickListener closeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        };
        fullImage.setOnClickListener(closeListener);
        findViewById(R.id.closeBtn).setOnClickListener(closeListener);
    }
}
