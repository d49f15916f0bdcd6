package com.talnebex.manmamanam.content.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Static helpers for screen sizes, views and the client machine code (CMC), the device code sent
 * with the session. The CMC is derived from the installation id, which is replaced on every
 * logout, so resetCMC must follow a new installation id.
 */
public class AndroidUtilities {
    private static float density = 1;
    public static Point displaySize = new Point();

    private static volatile boolean waitingForSms = false;
    private static byte[] cmc;

    /**
     * Reads density and screen size from the application's resources; ApplicationContext calls it
     * at start and on every configuration change.
     */
    public static void checkDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dp(float value) {
        if (value == 0)
            return 0;
        return (int) Math.ceil(density * value);
    }

    public static int getScreenWidth() {
        return displaySize.x;
    }

    public static boolean isWaitingForSms() {
        return waitingForSms;
    }

    public static void setWaitingForSms(boolean value) {
        waitingForSms = value;
    }

    /**
     * The 16-byte MD5 of the installation id. A missing installation id is created and saved
     * first.
     */
    public static synchronized byte[] getCMC() {
        if (cmc == null) {
            String installationId = ApplicationContext.getInstance().getFromPreferences("PREF_INSTALLATION_ID", null, false);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                ApplicationContext.getInstance().saveInPreferences("PREF_INSTALLATION_ID", installationId, false);
            }
            try {
                cmc = MessageDigest.getInstance("MD5").digest(installationId.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return cmc;
    }

    public static synchronized void resetCMC() {
        cmc = null;
    }

    public static void hideKeyboard(View view) {
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shakes the view sideways: num counts the steps taken, x is the offset in dp of this step.
     * The offset flips sign each step and the shake ends at rest after six steps.
     */
    public static void shakeView(final View view, final float x, final int num) {
        if (num == 6) {
            view.setTranslationX(0);
            return;
        }
        view.animate().translationX(dp(x)).setDuration(50).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                shakeView(view, num == 5 ? 0 : -x, num + 1);
            }
        }).start();
    }

    /**
     * The width a layout's content needs: its widest child with margins, plus its padding, but at
     * least minimum. Reads the children's last measured widths.
     */
    public static int getMinimumWidth(View view, int minimum) {
        int width = 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.GONE)
                    continue;
                int childWidth = child.getMeasuredWidth();
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams)
                    childWidth += ((ViewGroup.MarginLayoutParams) lp).leftMargin + ((ViewGroup.MarginLayoutParams) lp).rightMargin;
                width = Math.max(width, childWidth);
            }
        } else if (view != null) {
            width = view.getMeasuredWidth();
        }
        if (view != null)
            width += view.getPaddingLeft() + view.getPaddingRight();
        return Math.max(width, minimum);
    }

    /**
     * Joins the two texts with a space; each part gets its own colour and size in sp.
     */
    public static CharSequence concatStringsWithSpan(String first, int firstColor, int firstSize, String second, int secondColor, int secondSize) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String firstText = first != null ? first : "";
        String secondText = second != null ? second : "";
        builder.append(firstText);
        builder.setSpan(new ForegroundColorSpan(firstColor), 0, firstText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(firstSize, true), 0, firstText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" ");
        int start = builder.length();
        builder.append(secondText);
        builder.setSpan(new ForegroundColorSpan(secondColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(secondSize, true), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Draws the part of source that lies under target, blurs it and sets it as target's
     * background, so the overlay shows a frosted copy of the screen behind it.
     */
    public static void applyBlur(Activity activity, View source, View target) {
        if (source == null || target == null || source.getWidth() <= 0 || source.getHeight() <= 0
                || target.getWidth() <= 0 || target.getHeight() <= 0)
            return;
        int[] sourcePos = new int[2];
        int[] targetPos = new int[2];
        source.getLocationInWindow(sourcePos);
        target.getLocationInWindow(targetPos);

        Bitmap snapshot = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        canvas.translate(sourcePos[0] - targetPos[0], sourcePos[1] - targetPos[1]);
        Drawable background = target.getBackground();
        // The target is part of the source's tree, so it is hidden while the source is drawn.
        int visibility = target.getVisibility();
        target.setVisibility(View.INVISIBLE);
        source.draw(canvas);
        target.setVisibility(visibility);

        Bitmap blurred = BlurBuilder.blur(activity, snapshot);
        if (blurred != null)
            target.setBackground(new BitmapDrawable(activity.getResources(), blurred));
        else
            target.setBackground(background);
    }

    /**
     * A box blur done on the pixels of a scaled-down copy, so it needs no RenderScript.
     */
    public static class BlurBuilder {
        private static final float BITMAP_SCALE = 0.4f;
        private static final int BLUR_RADIUS = 6;

        public static Bitmap blur(Context context, Bitmap image) {
            if (image == null)
                return null;
            int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
            int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
            Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] temp = new int[pixels.length];
            boxBlur(pixels, temp, width, height, true);
            boxBlur(temp, pixels, width, height, false);
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        }

        /**
         * One pass of a running-sum box blur along rows (horizontal) or columns.
         */
        private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
            int lines = horizontal ? height : width;
            int length = horizontal ? width : height;
            for (int line = 0; line < lines; line++) {
                long a = 0, r = 0, g = 0, b = 0;
                int count = 0;
                for (int i = -BLUR_RADIUS; i < length; i++) {
                    int add = i + BLUR_RADIUS;
                    if (add < length) {
                        int p = in[index(line, add, width, horizontal)];
                        a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                        count++;
                    }
                    int remove = i - BLUR_RADIUS - 1;
                    if (remove >= 0) {
                        int p = in[index(line, remove, width, horizontal)];
                        a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                        count--;
                    }
                    if (i >= 0)
                        out[index(line, i, width, horizontal)] = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
                }
            }
        }

        private static int index(int line, int position, int width, boolean horizontal) {
            return horizontal ? line * width + position : position * width + line;
        }
    }
}
