package com.talnebex.manmamanam.content.android.module.chat.widgets.sheet;

import android.widget.FrameLayout;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * FrameLayout params for views built in code. Sizes and margins are in dp; a negative size is
 * passed on as it is, so -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
 */
public class LayoutHelper {

    private static int size(int dp) {
        return dp < 0 ? dp : AndroidUtilities.dp(dp);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        FrameLayout.LayoutParams layoutParams = createFrame(width, height, gravity);
        layoutParams.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return layoutParams;
    }
}
