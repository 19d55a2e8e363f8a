package com.ixlerel.dev5820.app636799;

import android.content.Context;

/**
 * Static helpers that read the app's theme and size resources.
 */
public final class ThemeUtils {

    /** True when the configuration gives an ideal size for the grid's columns to follow. */
    public static boolean hasIdealSize(Context context) {
        return getIdealSize(context) > 0;
    }

    /**
     * The ideal size, in pixels, that a grid of columns is fitted to: divided by the grid's
     * starting span count it gives the ideal column width.
     */
    public static int getIdealSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.ideal_size);
    }
}
