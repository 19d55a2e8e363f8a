package com.ixlerel.dev5820.app636799;

/**
 * Forwards parser results for one AudioItem to the activity.
 */
final class Audioplayer_1584797066_0f552ca99c_StreamInfoListener
        implements PlaybackListener.PlaylistListener {
    final Audioplayer_1584797066_0f552ca99c owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackResult trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int playlistType) {
        // Only types -3 and -1 keep the html. Other error types leave lastBadHtml unchanged.
        if (playlistType == -3 || playlistType == -1) {
            owner.lastBadHtml = html;
        }
    }

    Audioplayer_1584797066_0f552ca99c_StreamInfoListener(Audioplayer_1584797066_0f552ca99c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
