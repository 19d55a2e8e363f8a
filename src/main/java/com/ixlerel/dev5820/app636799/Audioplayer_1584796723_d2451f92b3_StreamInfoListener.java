/*
 * Forwards a stream lookup's outcome for one AudioItem to its owner. A result goes to the owner's
 * showTrackInfo together with that item, and an error may store the failing uri in the owner's
 * lastBadHtml.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584796723_d2451f92b3_StreamInfoListener implements PlaybackListener.PlaylistListener
{
    final Audioplayer_1584796723_d2451f92b3 owner;
    final AudioItem item;
    
    Audioplayer_1584796723_d2451f92b3_StreamInfoListener(final Audioplayer_1584796723_d2451f92b3 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * The item given at construction travels with the result.
     */
    @Override
    public final void onResult(final TrackResult trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only UNSUPPORTED_SERVER and PARSE_ERROR record the uri. Any other code leaves the owner's
        // lastBadHtml as it was.
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
            this.owner.lastBadHtml = uri;
        }
    }
}
