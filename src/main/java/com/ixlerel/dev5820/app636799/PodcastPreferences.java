package com.ixlerel.dev5820.app636799;

import android.content.Context;

/** The user's playback choices. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are always streamed: no other way of playing is offered. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
