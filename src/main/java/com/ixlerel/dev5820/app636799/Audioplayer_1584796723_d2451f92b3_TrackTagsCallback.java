/*
 * Turns a tag lookup's TrackInfo for one item into the owner's track-info fields and then asks the
 * owner to show dialog 2. Title and description always come from the item. Artist, album and year
 * come from the tags, or are blank when none arrived, and the trackInfoShoutcast text is always
 * cleared.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584796723_d2451f92b3_TrackTagsCallback implements TrackInfoCallback
{
    final Audioplayer_1584796723_d2451f92b3 owner;
    final AudioItem item;
    
    Audioplayer_1584796723_d2451f92b3_TrackTagsCallback(final Audioplayer_1584796723_d2451f92b3 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup ended before any field changes.
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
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
