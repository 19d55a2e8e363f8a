package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584819101_2f9dc15ee5_TrackInfoFallbackRunnable
        implements Runnable {
    Audioplayer_1584819101_2f9dc15ee5_TrackInfoFallbackRunnable(Audioplayer_1584819101_2f9dc15ee5 thiz, AudioItem audioitem) {
        outer = thiz;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.uri;
        outer.resetTrackInfoScroll();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1584819101_2f9dc15ee5 outer;
    final AudioItem item;
}
