package com.ixlerel.dev5820.app636799;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist. Only the hooks the playlist managers call are here so far.
 */
public class AudioService extends Service {

    // the running service, for the playlist managers' static hooks
    private static AudioService runningService;

    // the list being played
    Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A playlist manager loaded this list from its file. When the service holds the list of the
     * same id, it takes the loaded one, staying on the same track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist)) {
            int index = loaded.indexOf(service.playlist.getCurrentItem());
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            service.playlist = loaded;
        }
    }

    /**
     * A playlist manager expanded this list (the list it started from: the expanded one reaches
     * the service from the screen). When the service holds the list of the same id, it takes its
     * repeat and shuffle modes.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = runningService;
        if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist)) {
            service.playlist.repeatMode = expanded.repeatMode;
            service.playlist.shuffleMode = expanded.shuffleMode;
        }
    }
}
