/*
 * Fills the owner's track info from the item alone, with its title and uri and the other fields
 * blank, then marks the info ready and shows dialog 2 in place of dialog 3.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584819101_2f9dc15ee5_TrackInfoFallbackRunnable
        implements Runnable {
    Audioplayer_1584819101_2f9dc15ee5_TrackInfoFallbackRunnable(Audioplayer_1584819101_2f9dc15ee5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.uri;
        owner.resetTrackInfoScroll();
        // Set only once every field is filled, just before dialog 2 is shown.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    final Audioplayer_1584819101_2f9dc15ee5 owner;
    final AudioItem item;
}
