package com.ixlerel.dev5820.app636799;

import android.content.Context;

/** The app's name, for the share text when nothing is playing. */
public final class AppNameResolver {

    /** The string resource id of the app's name (its label). */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
