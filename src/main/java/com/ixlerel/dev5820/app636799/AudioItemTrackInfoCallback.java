package com.ixlerel.dev5820.app636799;

/**
 * Fills the outer player's track fields from the looked-up info, then shows dialog 2.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1584801608_680b538868 outer;
    final AudioItem item;

    AudioItemTrackInfoCallback(final Audioplayer_1584801608_680b538868 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override // com.ixlerel.dev5820.app636799.TrackInfoCallback
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();

        outer.trackTitle = item.title;
        // A null result still shows the dialog. Artist, album and genre are cleared so values from
        // an earlier track do not linger.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackExtra = "";
        outer.trackPath = item.uri;

        this.outer.resetTrackInfoScroll();
        // Set only after every track field has been filled.
        outer.trackDialogReady = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
