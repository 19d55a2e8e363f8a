/*
 * Shows track info for one item without any tags. It removes dialog 3, ends the owner's lookup and
 * fills the owner's fields with the item's title and description. It blanks artist, album, year
 * and the trackInfoShoutcast text, resets the scroll and shows dialog 2.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797066_0f552ca99c_TrackInfoFallbackRunnable
        implements Runnable {
    final Audioplayer_1584797066_0f552ca99c owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audioplayer_1584797066_0f552ca99c_TrackInfoFallbackRunnable(Audioplayer_1584797066_0f552ca99c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
