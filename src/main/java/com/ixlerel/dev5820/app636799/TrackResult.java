package com.ixlerel.dev5820.app636799;

/**
 * A live stream's status as its Shoutcast server's 7.html page gives it (see PlaybackListener).
 * empty() stands for "no status" and is told apart by identity, never by content.
 */
final class TrackResult {

    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: 0 offline, anything else online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
