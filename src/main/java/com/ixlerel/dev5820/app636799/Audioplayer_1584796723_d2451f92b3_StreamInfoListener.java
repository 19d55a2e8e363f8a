package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584796723_d2451f92b3_StreamInfoListener implements PlaybackListener.PlaylistListener
{
    final Audioplayer_1584796723_d2451f92b3 owner;
    final AudioItem item;
    
    Audioplayer_1584796723_d2451f92b3_StreamInfoListener(final Audioplayer_1584796723_d2451f92b3 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        // Passes the result together with this item back to the owner.
        this.owner.showTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int value) {
        // Only codes -3 and -1 record the returned text. Any other code leaves the owner's
        // lastBadHtml as it was.
        if (value == -3 || value == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
