/*
 * Converts fixed design sizes into pixels with the application's display metrics, so the results
 * follow the device density and, for text, the user's font scale.
 */
package com.daltezo.org.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.daltezo.org.PearlApplication;

/**
 * Sizes of the gallery cells and texts, in pixels of the current display.
 */
public class ServiceUtils {

    private static final int PRODUCT_WIDTH_DP = 160;
    private static final int PRODUCT_HEIGHT_DP = 200;

    private static DisplayMetrics getMetrics() {
        return PearlApplication.getAppContext().getResources().getDisplayMetrics();
    }

    public static int getProductWidth() {
        // The cast truncates: 160 dp is 240 px at density 1.5, and 212.8, cut to 212, at density
        // 1.33.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PRODUCT_WIDTH_DP, getMetrics());
    }

    public static int getProductHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PRODUCT_HEIGHT_DP, getMetrics());
    }

    public static int getDisplayHeight(Context context) {
        return Utils.getPoint(context).y;
    }

    /**
     * Scales a design text size (sp) to pixels.
     */
    public static int getTextSize(int size) {
        // sp also applies the font scale: 14 sp at density 2 and font scale 1.15 gives 32.2, cut
        // to 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getMetrics());
    }
}
