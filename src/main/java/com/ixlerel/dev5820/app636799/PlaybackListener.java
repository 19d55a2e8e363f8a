package com.ixlerel.dev5820.app636799;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status, executed with the stream's uri. A Shoutcast server gives it on the
 * page /7.html of the stream's host and port, whose body is the seven fields "current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title", for
 * example "3,1,10,100,2,128,Artist - Song".
 */
final class PlaybackListener extends TrackInfoLoader<String> {

    /** Receives one stream's status; onError comes first when the page could not be used. */
    interface PlaylistListener {
        void onResult(TrackResult result);

        /**
         * uri is the stream asked, code PARSE_ERROR, INVALID_RESPONSE or UNSUPPORTED_SERVER. A
         * listener that only shows the result ignores it.
         */
        default void onError(String uri, int code) {
        }
    }

    PlaybackListener(PlaylistListener listener) {
        super(listener);
    }

    PlaybackListener(Callback callback) {
        super(callback);
    }

    PlaybackListener(AudioTaskListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast sends the stream itself, rather than the page, to a client that is not a
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = UNSUPPORTED_SERVER;
                    return null;
                }
                result = parse(read(connection.getInputStream()));
                if (result == null) {
                    error = PARSE_ERROR;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = INVALID_RESPONSE;
            exception = e;
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's text without its tags, as seven fields; null when it is not of that form. */
    static TrackResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
