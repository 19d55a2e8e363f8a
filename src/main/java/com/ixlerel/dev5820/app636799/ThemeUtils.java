package com.ixlerel.dev5820.app636799;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /**
     * The resource id a theme attribute of the context's theme refers to (e.g. the style that
     * {@code toolbar_theme} names), or 0 when the theme does not set the attribute.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour a theme attribute of the context's theme gives (e.g. colorPrimary), 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The context with the given style (a theme overlay such as the toolbar theme) applied to its theme. */
    public static Context getThemeStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the (themed) context's theme. */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of the (themed) context's theme, or defaultColor if unset. */
    public static int getSecondaryColor(Context themedContext, int defaultColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
