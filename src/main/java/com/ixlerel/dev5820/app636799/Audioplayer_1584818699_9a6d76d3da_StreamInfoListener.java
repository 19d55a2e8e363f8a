/*
 * Carries the outcome of a stream info lookup for one AudioItem back to its owner activity. A
 * result goes to owner.showTrackInfo together with the item, and an error can record the uri in
 * owner.lastBadHtml.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818699_9a6d76d3da_StreamInfoListener implements PlaybackListener.PlaylistListener {
    
    final Audioplayer_1584818699_9a6d76d3da owner;
    final AudioItem item;
    
    Audioplayer_1584818699_9a6d76d3da_StreamInfoListener(
        Audioplayer_1584818699_9a6d76d3da owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Only the codes UNSUPPORTED_SERVER and PARSE_ERROR keep the uri
    @Override
    public final void onError(String uri, int code) {
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER
                || code == TrackInfoLoader.PARSE_ERROR) {
            owner.lastBadHtml = uri;
        }
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        owner.showTrackInfo(item, trackResult);
    }
    
}
