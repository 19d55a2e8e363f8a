/*
 * Callback that turns a tag lookup for one AudioItem into the owner's track info fields, then
 * removes dialog 3, resets the scroll, sets showingTrackInfo and shows dialog 2. Title and
 * description always come from the item, and trackInfoShoutcast is always emptied.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584800901_10d2468426_TrackTagsCallback implements TrackInfoCallback {
    final Audioplayer_1584800901_10d2468426 owner;
    final AudioItem item;

    Audioplayer_1584800901_10d2468426_TrackTagsCallback(final Audioplayer_1584800901_10d2468426 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo empties artist, album and year, so values from an earlier track don't
        // remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
