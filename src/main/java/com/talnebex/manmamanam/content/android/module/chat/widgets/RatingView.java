/*
 * Shows a star-rating summary built from counts per rating level: the total count, the average to
 * one decimal, a RatingBar and a bar chart of the counts. Each constructor inflates the layout and
 * looks up its views through init, leaving the view hidden. bind then computes the sum and the
 * weighted average and shows the view only when the sum is positive. drawChart rebuilds one
 * colored bar per level, sized against the parent's width.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.Util;

import java.util.Locale;

public class RatingView extends FrameLayout {

    private RatingBar ratingBar;
    private TextView totalRateView;
    private TextView totalCountView;
    private LinearLayout chartLayout;
    /**
     * Makes init inflate only once, since every constructor calls it and it is also public.
     */
    private boolean initiated = false;

    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        if (!initiated) {
            setVisibility(GONE);
            initiated = true;
            inflate(getContext(), R.layout.rating_view, this);
            ratingBar = (RatingBar) findViewById(R.id.ratingBar);
            totalRateView = (TextView) findViewById(R.id.totalRating);
            totalCountView = (TextView) findViewById(R.id.totalCount);
            chartLayout = (LinearLayout) findViewById(R.id.chartLayout);
        }
    }

    /**
     * charts[i] is the count for rating i + 1. Example: {0, 0, 1, 2, 1} gives rate = 3 + 8 + 5 =
     * 16 and sum = 4, so the average shown is 4.0.
     */
    public void bind(int[] charts) {
        if (charts == null) {
            setVisibility(GONE);
        } else {
            float rate = 0;
            int sum = 0;
            for (int i = 0; i < charts.length; i++) {
                rate += (i + 1) * charts[i];
                sum += charts[i];
            }
            // A null, empty or all-zero array hides the view, which also keeps the division below
            // from using a zero sum.
            if (sum <= 0) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                rate /= sum;
                // The count goes through Util.persianNumbers before being put into the label.
                // Locale.US on the next line keeps the average's decimal point and digits the same
                // whatever the device locale is.
                totalCountView.setText(String.format(Locale.US, "%s نظر", Util.persianNumbers(String.valueOf(sum))));
                totalRateView.setText(String.format(Locale.US, "%.1f", rate));
                ratingBar.setRating(rate);
                drawChart(charts, sum);
            }
        }
    }

    /**
     * Replaces the bars with one per entry, from the highest index down. Bar width is the entry's share of total
     * times (parent width - 180dp), plus 1dp so that zero counts still show. Example: width 500px
     * and share 3/4 gives 375px + 1dp. The parent must already be laid out, because getWidth is 0
     * before layout.
     */
    public void drawChart(int[] items, int total) {
        View parent = (View) getParent();
        int width = parent.getWidth() - AndroidUtilities.dp(180);
        chartLayout.removeAllViews();
        // The highest index is added first, so in the LinearLayout the bar for the top rating
        // comes first.
        for (int i = items.length - 1; i >= 0 ; i--) {
            int color;
            // Indices 0 to 4 get fixed colors, and any further entry is drawn white.
            switch (i){
                case 0:
                    color = 0xFFFF8866;
                    break;
                case 1:
                    color = 0xFFFFBB55;
                    break;
                case 2:
                    color = 0xFFFFEE44;
                    break;
                case 3:
                    color = 0xFF99CC66;
                    break;
                case 4:
                    color = 0xFF55BB88;
                    break;
                default:
                    color = 0xFFFFFFFF;
                    break;
            }
            View line = new View(getContext());
            line.setBackgroundColor(color);
            float factor = items[i] / (float) total;
            int lineWidth = (int) (width * factor) + AndroidUtilities.dp(1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(lineWidth, AndroidUtilities.dp(10));
            // The 5 here is raw pixels, not dp.
            layoutParams.setMargins(5,0,0,0);
            line.setLayoutParams(layoutParams);
            chartLayout.addView(line);
            // Bottom gravity is set on the params after the view has been added, then applied
            // through requestLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            line.setLayoutParams(params);
            line.requestLayout();
        }
    }
}
