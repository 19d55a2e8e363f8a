/*
 * Reads a remote audio file's tags off the main thread. doInBackground opens the URL with
 * MediaMetadataRetriever and readTags fills info and result. TrackInfoLoader.onPostExecute then
 * hands them to whichever listener type the constructor received.
 */
package com.ixlerel.dev5820.app636799;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file, executed with its URL. */
final class RemoteInfoTask extends TrackInfoLoader<String> {

    /**
     * Each constructor only picks the listener kind that onPostExecute reports to.
     */
    RemoteInfoTask(PlaybackListener.PlaylistListener listener) {
        super(listener);
    }

    RemoteInfoTask(Callback callback) {
        super(callback);
    }

    RemoteInfoTask(AudioTaskListener listener) {
        super(listener);
    }

    RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    RemoteInfoTask(AssetLoadListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            readTags(retriever);
        } catch (RuntimeException e) {
            // A setDataSource failure leaves info and result null, so a TrackInfoCallback receives
            // null and an AudioTaskListener receives this exception.
            exception = e;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // The retriever is dropped either way.
            }
        }
        return null;
    }
}
