package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584802028_959a1375ca_TrackInfoFallbackRunnable
        implements
        Runnable {
    final Audioplayer_1584802028_959a1375ca this$0;
    final AudioItem val$a;

    Audioplayer_1584802028_959a1375ca_TrackInfoFallbackRunnable(Audioplayer_1584802028_959a1375ca audioplayer_1584802028_959a1375ca, AudioItem audioitem) {
        this$0 = audioplayer_1584802028_959a1375ca;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // Fallback that shows the item with all metadata blank. Unlike TrackTagsCallback,
        // prepareTrackInfoDialog runs here before the info fields are set.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$a.uri;
        this$0.resetTrackInfoScroll();
        this$0.infoDialogPending = true;
        this$0.showDialog(2);
    }
}
