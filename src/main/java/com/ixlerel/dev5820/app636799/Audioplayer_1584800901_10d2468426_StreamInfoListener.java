package com.ixlerel.dev5820.app636799;

/**
 * Forwards track lookup results for one item to the activity.
 */
final class Audioplayer_1584800901_10d2468426_StreamInfoListener implements PlaybackListener.PlaylistListener {
    final Audioplayer_1584800901_10d2468426 owner;
    final AudioItem item;

    Audioplayer_1584800901_10d2468426_StreamInfoListener(final Audioplayer_1584800901_10d2468426 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
