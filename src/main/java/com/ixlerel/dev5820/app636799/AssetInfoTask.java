/*
 * Reads the tags of a bundled audio asset from its AssetFileDescriptor on the inherited loader's
 * background thread. Each constructor only passes its listener or callback on to TrackInfoLoader.
 */
package com.ixlerel.dev5820.app636799;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled audio file, executed with its AssetFileDescriptor. */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    AssetInfoTask(PlaybackListener.PlaylistListener listener) {
        super(listener);
    }

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    AssetInfoTask(AudioTaskListener listener) {
        super(listener);
    }

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    AssetInfoTask(AssetLoadListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and at least one must be passed.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length bound the track inside the packaged file the descriptor points
            // into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            readTags(retriever);
        } catch (RuntimeException e) {
            // A failure is kept in the inherited exception field rather than thrown from the
            // background thread.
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
