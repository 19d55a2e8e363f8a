package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584819101_2f9dc15ee5$18
        implements Runnable {
    Audioplayer_1584819101_2f9dc15ee5$18(Audioplayer_1584819101_2f9dc15ee5 thiz, AudioItem audioitem) {
        outer = thiz;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1584819101_2f9dc15ee5.access$5300(outer);
        Audioplayer_1584819101_2f9dc15ee5.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = item.uri;
        Audioplayer_1584819101_2f9dc15ee5.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1584819101_2f9dc15ee5 outer;
    final AudioItem item;
}
