package com.ixlerel.dev5820.app636799;

import java.util.Locale;

/** Formats a track position given in milliseconds for the player's time views. */
final class TimeFormat {

    private TimeFormat() {
    }

    /** 61000 gives "1:01"; an hour or more gives "1:00:00". */
    static String format(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
