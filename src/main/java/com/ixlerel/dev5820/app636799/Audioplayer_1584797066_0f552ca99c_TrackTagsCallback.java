/*
 * Copies a tag lookup's TrackInfo for one item into the owner's track-info fields, then has the
 * owner show dialog 2. The item supplies title and description, while artist, album and year come
 * from the tags or are blanked when trackInfo is null.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797066_0f552ca99c_TrackTagsCallback
        implements TrackInfoCallback {
    final Audioplayer_1584797066_0f552ca99c owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The trackInfoShoutcast text is cleared whatever the tags hold.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audioplayer_1584797066_0f552ca99c_TrackTagsCallback(Audioplayer_1584797066_0f552ca99c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
