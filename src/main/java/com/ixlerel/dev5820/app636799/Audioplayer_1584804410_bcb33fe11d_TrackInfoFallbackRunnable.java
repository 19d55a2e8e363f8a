/*
 * Fills the player's track info fields from the item alone, with no looked-up tags, and runs as a
 * Runnable. It closes dialog 3, ends the pending lookup, keeps the item's title and description,
 * then shows dialog 2.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584804410_bcb33fe11d_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1584804410_bcb33fe11d player;
    final AudioItem item;

    Audioplayer_1584804410_bcb33fe11d_TrackInfoFallbackRunnable(Audioplayer_1584804410_bcb33fe11d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        /**
         * Remove the progress dialog and show the track info dialog.
         */
        this.player.removeDialog(3);
        this.player.stopTrackInfoLookup();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        // Empty strings, not null, so no values from an earlier track remain in the dialog.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.resetTrackInfoScroll();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
