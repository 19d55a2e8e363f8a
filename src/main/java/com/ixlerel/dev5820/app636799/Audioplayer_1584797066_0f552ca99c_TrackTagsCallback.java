package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797066_0f552ca99c_TrackTagsCallback
        implements TrackInfoCallback {
    final Audioplayer_1584797066_0f552ca99c this$0;
    final AudioItem item;

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // The shared track info state is reset before the new values are written, so nothing from
        // an earlier track remains.
        this$0.stopTrackInfoLookup();
        this$0.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year instead of leaving them unset.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The views are refreshed after every field is assigned, and showingTrackInfo is set
        // before the dialog opens.
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audioplayer_1584797066_0f552ca99c_TrackTagsCallback(Audioplayer_1584797066_0f552ca99c theActivity, AudioItem audioitem) {
        this$0 = theActivity;
        item = audioitem;
    }
}
