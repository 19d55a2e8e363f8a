package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584804410_bcb33fe11d_TrackTagsCallback implements TrackInfoCallback {
    final Audioplayer_1584804410_bcb33fe11d player;
    final AudioItem item;

    Audioplayer_1584804410_bcb33fe11d_TrackTagsCallback(Audioplayer_1584804410_bcb33fe11d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        /**
         * Remove the progress dialog and show the track info dialog.
         */
        player.removeDialog(3);
        // A null trackInfo clears artist, album and year so no values from an earlier track stay
        // in the dialog. The Shoutcast field is always cleared.
        this.player.stopTrackInfoLookup();
        this.player.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.resetTrackInfoScroll();
        // Set before showing dialog 2, after the track fields are filled in.
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}
