package com.ixlerel.dev5820.app636799;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be reached here: events are only written to the log.
 */
public class Analytics {
    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
