/*
 * Receives a track-info lookup result for one item and copies it into the owner's track fields. It
 * then closes dialog 3, stops the lookup, marks the dialog ready and shows dialog 2, so the info
 * dialog opens with the looked-up metadata.
 */
package com.ixlerel.dev5820.app636799;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1584801608_680b538868 owner;
    final AudioItem item;

    AudioItemTrackInfoCallback(final Audioplayer_1584801608_680b538868 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.ixlerel.dev5820.app636799.TrackInfoCallback
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();

        owner.trackTitle = item.title;
        // A null result falls back to empty strings, so the dialog shows blank artist, album and
        // genre instead of failing. Extra is blanked in both cases.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackExtra = "";
        owner.trackPath = item.uri;

        this.owner.resetTrackInfoScroll();
        owner.trackDialogReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
