package com.ixlerel.dev5820.app636799;

/*
 *********************************************************************
 * Implements the TrackInfoCallback interface
 */

final class Audioplayer_1584802028_959a1375ca_TrackTagsCallback
        implements
        TrackInfoCallback {
    final Audioplayer_1584802028_959a1375ca this$0;
    final AudioItem val$a;

    Audioplayer_1584802028_959a1375ca_TrackTagsCallback(Audioplayer_1584802028_959a1375ca audioplayer_1584802028_959a1375ca, AudioItem audioitem) {
        this$0 = audioplayer_1584802028_959a1375ca;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        // Title and location always come from the item, never from trackinfo.
        this$0.infoTitle = val$a.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$a.uri;
        this$0.resetTrackInfoScroll();
        // Set before showDialog(2) is called.
        this$0.infoDialogPending = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
