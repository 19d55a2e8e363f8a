package com.ixlerel.dev5820.app636799;

/**
 * Forwards playlist events for one AudioItem to the outer player.
 */
final class AudioItemPlaylistListener implements PlaybackListener.PlaylistListener {
    final Audioplayer_1584801608_680b538868 owner;
    final AudioItem item;

    AudioItemPlaylistListener(final Audioplayer_1584801608_680b538868 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.ixlerel.dev5820.app636799.PlaybackListener.PlaylistListener
    public final void onResult(final TrackResult trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }

    /**
     * Any other error code is ignored, and the outer player's previous lastBadHtml stays as it
     * was.
     */
    @Override // com.ixlerel.dev5820.app636799.PlaybackListener.PlaylistListener
    public final void onError(final String uri, int code) {
        // only these error codes keep their uri
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
            owner.lastBadHtml = uri;
        }
    }
}
