/*
 * Hands the outcome of a stream lookup for one AudioItem back to its owner. Results reach
 * showTrackInfo with the stored item, and only the listed error codes update the owner's
 * lastBadHtml.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797066_0f552ca99c_StreamInfoListener
        implements PlaybackListener.PlaylistListener {
    final Audioplayer_1584797066_0f552ca99c owner;
    final AudioItem item;

    /**
     * onResult passes the item fixed at construction.
     */
    @Override
    public final void onResult(TrackResult trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only UNSUPPORTED_SERVER and PARSE_ERROR keep the uri. Others leave lastBadHtml unchanged.
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
            owner.lastBadHtml = uri;
        }
    }

    Audioplayer_1584797066_0f552ca99c_StreamInfoListener(Audioplayer_1584797066_0f552ca99c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
