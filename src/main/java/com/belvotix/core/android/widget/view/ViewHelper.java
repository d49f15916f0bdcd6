/*
 * Wraps View's own alpha, pivot, scale and vertical translation setters in static methods that
 * take the view first and pass the value straight through.
 */
package com.belvotix.core.android.widget.view;

import android.view.View;

/**
 * Static forms of the View transformation setters.
 */
public final class ViewHelper {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ViewHelper() {
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setPivotX(View view, float pivotX) {
        view.setPivotX(pivotX);
    }

    public static void setPivotY(View view, float pivotY) {
        view.setPivotY(pivotY);
    }

    public static void setScaleX(View view, float scaleX) {
        view.setScaleX(scaleX);
    }

    public static void setScaleY(View view, float scaleY) {
        view.setScaleY(scaleY);
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
