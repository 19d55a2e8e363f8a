/*
 * Shows the owner's track info dialog built from the item alone. It removes dialog 3 and ends the
 * lookup, then takes the title from item.title and the location from item.uri, leaving every other
 * field empty. Finally it resets the scroll, marks the info as shown and opens dialog 2.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818699_9a6d76d3da_TrackInfoFallbackRunnable implements Runnable {
    
    final Audioplayer_1584818699_9a6d76d3da owner;
    final AudioItem item;
    
    Audioplayer_1584818699_9a6d76d3da_TrackInfoFallbackRunnable(
        Audioplayer_1584818699_9a6d76d3da owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = item.uri;

        owner.resetTrackInfoScroll();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
    
}
