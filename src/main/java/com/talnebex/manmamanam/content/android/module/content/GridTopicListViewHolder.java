/*
 * Inflates and binds one grid cell for an IntroTopic. bind tints the topic image with a darkened
 * overlay taken from the topic's color and applies the selected look (full scale, check icon) or
 * the unselected look (85% scale, name shown). Tapping the image toggles that look with a short
 * overshoot scale animation. The icon and label swap as the animation starts, and the new state is
 * reported to the listener, with the bound position, once it ends.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.telerik.widget.list.ListViewHolder;

public class GridTopicListViewHolder extends ListViewHolder {

    //region Fields
    private ImageView imageView;
    private ImageView selectIcon;
    private TextView textView;
    //endregion

    //region Constructors
    public GridTopicListViewHolder(View itemView, int itemType) {
        super(itemView);
        imageView=(ImageView) itemView.findViewById(R.id.itemImage);
        selectIcon = (ImageView) itemView.findViewById(R.id.selectIcon);
        textView = (TextView)itemView.findViewById(R.id.itemText);
    }
    //endregion

    //region Methods
    public static GridTopicListViewHolder create(ViewGroup parent, int itemType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing parent with attachToRoot false applies the parent's layout params without adding
        // the view, which the list does itself.
        View view=inflater.inflate(R.layout.topic_vh_grid, parent, false);
        return new GridTopicListViewHolder (view, itemType);
    }

    public void bind(final IntroTopic introTopic, final int position, final GridTopicListAdapter.OnIntroTopicItemClickListener onIntroTopicItemClickListener) {

        int overlayColorTransparent = PageAdapter.parseHexColor(introTopic.Color, 0x55DDDDDD, "bb");
        // Isolates the alpha byte, e.g. 0x55DDDDDD gives 0x55000000, so the mask below is
        // 0x55FFFFFF: it keeps the shade's RGB and lets through only alpha bits that are set in
        // 0x55.
        int alpha = overlayColorTransparent & 0xff000000;
        // RGB from the darkened shade, alpha limited by the parsed color's alpha
        overlayColorTransparent = Utils.shadowColor(overlayColorTransparent, 0.7f) & (0xffffff | alpha);

        MediaController.getInstance().loadImage(imageView, introTopic.Image);
        // SRC_OVER draws the overlay color over the image, so a translucent alpha tints the
        // picture without hiding it.
        imageView.setColorFilter(overlayColorTransparent, PorterDuff.Mode.SRC_OVER);
        textView.setText(introTopic.Name);


        // Both branches set all four visual states, so the cell reflects this topic no matter what
        // an earlier bind left behind.
        if (introTopic.isSelected){
            imageView.setSelected(true);
            itemView.setScaleX(1);
            itemView.setScaleY(1);
            textView.setVisibility(View.INVISIBLE);
            selectIcon.setVisibility(View.VISIBLE);
        }
        else {
            imageView.setSelected(false);
            itemView.setScaleX(0.85f);
            itemView.setScaleY(0.85f);
            selectIcon.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
        }

        // The toggle reads the current state from imageView.isSelected(), not from introTopic, so
        // it follows the view's state; the IntroTopic field itself is not changed here.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView.isSelected()){
                    itemView.animate().scaleX(0.85f).scaleY(0.85f).setDuration(150).setInterpolator(new OvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            selectIcon.setVisibility(View.INVISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            imageView.setSelected(false);
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                                // Reports a deselection for the position captured at bind time,
                                // after the shrink animation has finished.
                                onIntroTopicItemClickListener.onItemClick(position, false);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
                else {
                    itemView.animate().scaleX(1).scaleY(1).setDuration(150).setInterpolator(new OvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            textView.setVisibility(View.INVISIBLE);
                            selectIcon.setVisibility(View.VISIBLE);
                            imageView.setSelected(true);
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Reports a selection once the grow animation ends; the icon and the
                            // selected flag were already switched at its start.
                            onIntroTopicItemClickListener.onItemClick(position, true);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                }
            }
        });
    }
    //endregion
}
