package com.ixlerel.dev5820.app636799;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: PlaybackListener reads a live stream's status, AssetInfoTask and
 * RemoteInfoTask read a file's tags. A screen keeps the running lookup in a field of this type to
 * cancel it. The outcome reaches the screen's listener in onPostExecute, on the main thread, so a
 * cancelled lookup never calls back.
 */
abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, Void> {

    /** The stream's page is not a 7.html. */
    static final int PARSE_ERROR = -1;
    /** The server could not be read; asking again later may work. */
    static final int INVALID_RESPONSE = -2;
    /** The server has no 7.html page. */
    static final int UNSUPPORTED_SERVER = -3;

    /** One method per outcome; the item is null, the caller keeps its own. */
    interface Callback {
        void reportParseError(AudioItem item, TrackResult result);

        void reportInvalidResponse(AudioItem item, TrackResult result);

        void reportUnsupportedServer(AudioItem item, TrackResult result);

        void reportDone(AudioItem item, TrackResult result);
    }

    /** Receives a file's tags; each is null when missing or when the file could not be read. */
    interface AssetLoadListener {
        void onLoaded(String title, String artist, String album, String year);
    }

    private final Object listener;
    /** The stream asked, for PlaybackListener. */
    String uri;
    /** The outcome: TrackResult.empty() for a file's tags, null when the lookup failed. */
    TrackResult result;
    TrackInfo info;
    /** 0, or the error code of a failed stream lookup. */
    int error;
    Exception exception;

    TrackInfoLoader(Object listener) {
        this.listener = listener;
    }

    /** Reads the file's tags, for AssetInfoTask and RemoteInfoTask. */
    void readTags(MediaMetadataRetriever retriever) {
        info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        result = TrackResult.empty();
    }

    @Override
    protected void onPostExecute(Void unused) {
        TrackResult shown = result != null ? result : TrackResult.empty();
        if (listener instanceof PlaybackListener.PlaylistListener) {
            // The error first, so the screen records a bad page before the result closes dialog 3.
            PlaybackListener.PlaylistListener playlistListener = (PlaybackListener.PlaylistListener) listener;
            if (error != 0) {
                playlistListener.onError(uri, error);
            }
            playlistListener.onResult(shown);
        } else if (listener instanceof Callback) {
            Callback callback = (Callback) listener;
            if (error == PARSE_ERROR) {
                callback.reportParseError(null, shown);
            } else if (error == INVALID_RESPONSE) {
                callback.reportInvalidResponse(null, shown);
            } else if (error == UNSUPPORTED_SERVER) {
                callback.reportUnsupportedServer(null, shown);
            } else {
                callback.reportDone(null, shown);
            }
        } else if (listener instanceof AudioTaskListener) {
            ((AudioTaskListener) listener).onTaskComplete(new Object[]{result, exception});
        } else if (listener instanceof TrackInfoCallback) {
            ((TrackInfoCallback) listener).onTrackInfo(info);
        } else if (listener instanceof AssetLoadListener) {
            TrackInfo tags = info != null ? info : new TrackInfo();
            ((AssetLoadListener) listener).onLoaded(tags.title, tags.artist, tags.album, tags.year);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener instanceof AudioTaskListener) {
            ((AudioTaskListener) listener).onCancelled();
        }
    }
}
