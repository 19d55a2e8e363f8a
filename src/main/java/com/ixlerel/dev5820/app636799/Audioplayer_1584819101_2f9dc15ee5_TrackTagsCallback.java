package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584819101_2f9dc15ee5_TrackTagsCallback
        implements TrackInfoCallback {
    Audioplayer_1584819101_2f9dc15ee5_TrackTagsCallback(Audioplayer_1584819101_2f9dc15ee5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after
        // trackInfoReady is set.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.infoTitle = item.title;
        // With a null trackInfo, artist, album and year become empty strings rather than null. The
        // comment is always cleared.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.uri;
        owner.resetTrackInfoScroll();
        owner.trackInfoReady = true;
        // prepareTrackInfoDialog runs after trackInfoReady is set here. In TrackInfoFallbackRunnable
        // it runs before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audioplayer_1584819101_2f9dc15ee5 owner;
    final AudioItem item;
}
