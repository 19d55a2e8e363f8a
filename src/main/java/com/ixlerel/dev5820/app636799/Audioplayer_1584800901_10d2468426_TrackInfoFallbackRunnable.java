/*
 * Fills the owning activity's track-info fields from one captured item, with no lookup result, and
 * then shows dialog 2. Each step writes activity state directly, and every field and the
 * showingTrackInfo flag are set before showDialog(2) runs.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584800901_10d2468426_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1584800901_10d2468426 owner;
    final AudioItem item;

    Audioplayer_1584800901_10d2468426_TrackInfoFallbackRunnable(final Audioplayer_1584800901_10d2468426 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track dialog with only the item's own title and description. Artist, album,
        // year and shoutcast stay empty.
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLookup();
        this.owner.prepareTrackInfoDialog();
        // Title and description are copied straight from the item, so a null in either passes
        // through unchanged.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
