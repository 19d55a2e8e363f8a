/*
 * Receives the tag lookup result for one audio item and fills the owner's track-info fields before
 * showing dialog 2. It closes progress dialog 3 and ends the lookup first. Artist, album and genre
 * come from trackInfo, or are blanked when it is null, and the comment is always blanked. It then
 * resets the scroll and sets infoDialogPending ahead of prepareTrackInfoDialog and showDialog(2).
 */
package com.ixlerel.dev5820.app636799;

/*
 *********************************************************************
 * Implements the TrackInfoCallback interface
 */

final class Audioplayer_1584802028_959a1375ca_TrackTagsCallback
        implements
        TrackInfoCallback {
    final Audioplayer_1584802028_959a1375ca owner;
    final AudioItem item;

    Audioplayer_1584802028_959a1375ca_TrackTagsCallback(Audioplayer_1584802028_959a1375ca owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        // Title and location always come from the item, never from trackInfo.
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.uri;
        owner.resetTrackInfoScroll();
        // Every field is set before showDialog(2), so anything the dialog reads from the owner is
        // already current when it is shown.
        owner.infoDialogPending = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
