/*
 * Feeds a GridView with one ImageView per pay gate in the list it was given. getView reuses a
 * recycled view when the grid hands one over, and otherwise builds a new square cell. It then sets
 * the cell's background from the selected flag and asks the shared MediaController to load the
 * gate's icon into it.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;

import java.util.List;

/**
 * Grid of pay gate icons. The selected gate is framed in the app's colour; the list is held by
 * reference, so its owner changes the selected flags and calls notifyDataSetChanged.
 */
public class ImageAdapter extends BaseAdapter
{
    private Context context;
    private List<PayGateWrapper> payGateWrappers;
    /**
     * The process-wide image loader, taken once when the adapter is built.
     */
    private MediaController mediaController = MediaController.getInstance();

    public ImageAdapter(Context context, List<PayGateWrapper> payGateWrappers)
    {
        this.context = context;
        this.payGateWrappers = payGateWrappers;
    }

    @Override
    public int getCount()
    {
        return payGateWrappers.size();
    }

    @Override
    public Object getItem(int position)
    {
        return payGateWrappers.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so an id names the same gate only while the list order stays
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView;
        // Only a new view gets size, scale and padding; a recycled one already has them, and its
        // background and image are overwritten below.
        if (convertView == null)
        {
            imageView = new ImageView(context);
            int size = AndroidUtilities.dp(64);
            imageView.setLayoutParams(new GridView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // With a 64 cell and 4 on each side, 64 - 2 × 4 leaves 56 by 56, in the same units,
            // for the icon.
            int padding = AndroidUtilities.dp(4);
            imageView.setPadding(padding, padding, padding, padding);
        }
        else
            imageView = (ImageView) convertView;

        PayGateWrapper payGateWrapper = payGateWrappers.get(position);
        // Set on every bind, not only on creation, because a recycled view may still carry another
        // gate's colour.
        imageView.setBackgroundColor(ContextCompat.getColor(context, payGateWrapper.selected ? R.color.appMainColor : R.color.placeholderLight));
        mediaController.loadImage(imageView, payGateWrapper.payGate.Icon);
        return imageView;
    }

    /**
     * One pay gate of the grid and whether it is the chosen one.
     */
    public static class PayGateWrapper
    {
        public boolean selected;
        public PayGateGroup.PayGate payGate;

        public PayGateWrapper(boolean selected, PayGateGroup.PayGate payGate)
        {
            this.selected = selected;
            this.payGate = payGate;
        }
    }
}
