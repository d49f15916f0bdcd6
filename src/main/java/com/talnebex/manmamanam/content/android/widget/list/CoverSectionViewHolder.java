/*
 * Shows the cover of a section's first item in a single ImageView that spans the screen width and
 * is one third as tall. On a 1080 px screen that is 1080 by 360 px.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.common.widget.CoverItem;
import com.talnebex.manmamanam.content.common.widget.ListSection;

public class CoverSectionViewHolder extends ListSectionViewHolder<CoverItem>
{
    public static final float RATIO = 3f;

    private ImageView coverImageView;

    public CoverSectionViewHolder(View itemView)
    {
        super(itemView);
        coverImageView = (ImageView) itemView;
    }

    public static CoverSectionViewHolder create(ViewGroup parent, int itemType)
    {
        Context context = parent.getContext();
        ImageView image = new ImageView(context);
        int width = AndroidUtilities.getScreenWidth();
        int height = (int) (width / RATIO);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        image.setLayoutParams(lp);
        return new CoverSectionViewHolder(image);
    }

    @Override
    public void bind(ListSection<CoverItem> section, int itemCount, int position)
    {
        super.bind(section, itemCount, position);
        // Only the first item is used, so the section must hold at least one item or get(0)
        // throws.
        MediaController.getInstance().loadImage(coverImageView,section.Items.get(0).Cover);
    }
}
