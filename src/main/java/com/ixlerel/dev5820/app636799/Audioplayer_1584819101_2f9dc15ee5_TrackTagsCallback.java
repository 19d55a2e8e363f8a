package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584819101_2f9dc15ee5_TrackTagsCallback
        implements TrackInfoCallback {
    Audioplayer_1584819101_2f9dc15ee5_TrackTagsCallback(Audioplayer_1584819101_2f9dc15ee5 thiz, AudioItem audioitem) {
        outer = thiz;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after
        // trackInfoReady is set.
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.infoTitle = item.title;
        // With a null trackinfo, artist, album and year become empty strings rather than null. The
        // comment is always cleared.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.uri;
        outer.resetTrackInfoScroll();
        outer.trackInfoReady = true;
        // prepareTrackInfoDialog runs after trackInfoReady is set here. In TrackInfoFallbackRunnable
        // it runs before the fields are filled.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audioplayer_1584819101_2f9dc15ee5 outer;
    final AudioItem item;
}
