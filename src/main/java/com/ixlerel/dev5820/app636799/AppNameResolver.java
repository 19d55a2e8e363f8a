package com.ixlerel.dev5820.app636799;

import android.content.Context;

/** The app's name, for share texts when nothing is playing. */
final class AppNameResolver {

    private AppNameResolver() {
    }

    /** The string resource of the app's label. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
