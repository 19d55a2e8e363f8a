package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797066_0f552ca99c_TrackInfoFallbackRunnable
        implements Runnable {
    final Audioplayer_1584797066_0f552ca99c this$0;
    final AudioItem item;

    /**
     * Shows item details with no lookup result. Artist, album and year are always empty.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        // The dialogs are cleared here before the fields are assigned, unlike the
        // TrackInfoCallback path, which clears them after.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The views are refreshed only after all fields are set.
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1584797066_0f552ca99c_TrackInfoFallbackRunnable(Audioplayer_1584797066_0f552ca99c theActivity, AudioItem audioitem) {
        this$0 = theActivity;
        item = audioitem;
    }
}
