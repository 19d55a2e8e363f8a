package com.ixlerel.dev5820.app636799;

import java.util.Locale;

/** Formats a position or duration in ms as minutes and seconds, e.g. 65000 as "1:05". */
public final class TimeFormat {

    /** A negative time (-1: none known) is shown as 0:00. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
