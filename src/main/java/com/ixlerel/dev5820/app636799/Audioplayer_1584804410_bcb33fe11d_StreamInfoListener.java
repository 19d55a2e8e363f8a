/*
 * Forwards the outcome of a stream-info lookup to the player. A result goes to showTrackInfo
 * together with the item captured at construction. An error only writes its uri into lastBadHtml,
 * and other codes leave any earlier value in place.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584804410_bcb33fe11d_StreamInfoListener implements PlaybackListener.PlaylistListener {
    final Audioplayer_1584804410_bcb33fe11d player;
    final AudioItem item;

    Audioplayer_1584804410_bcb33fe11d_StreamInfoListener(Audioplayer_1584804410_bcb33fe11d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only the codes UNSUPPORTED_SERVER and PARSE_ERROR keep the uri.
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
            player.lastBadHtml = uri;
        }
    }
}
