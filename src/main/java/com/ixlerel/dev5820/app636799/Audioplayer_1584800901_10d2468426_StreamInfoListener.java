/*
 * Forwards the outcome of a stream info lookup for one AudioItem to the owning player activity,
 * through showTrackInfo or lastBadHtml.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584800901_10d2468426_StreamInfoListener implements PlaybackListener.PlaylistListener {
    final Audioplayer_1584800901_10d2468426 owner;
    final AudioItem item;

    Audioplayer_1584800901_10d2468426_StreamInfoListener(final Audioplayer_1584800901_10d2468426 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        // onResult receives only the TrackResult, so the item stored at construction tells the
        // owner which track the result is for.
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only UNSUPPORTED_SERVER and PARSE_ERROR keep the uri on the activity. Other codes are
        // ignored.
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
            this.owner.lastBadHtml = uri;
        }
    }
}
