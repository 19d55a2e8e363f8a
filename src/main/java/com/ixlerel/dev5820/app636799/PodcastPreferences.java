package com.ixlerel.dev5820.app636799;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {

    /** How tracks are played: STREAM, the only player type the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
