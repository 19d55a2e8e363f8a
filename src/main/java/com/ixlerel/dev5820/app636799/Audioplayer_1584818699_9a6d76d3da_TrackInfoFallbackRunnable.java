package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818699_9a6d76d3da_TrackInfoFallbackRunnable implements Runnable {
    
    final Audioplayer_1584818699_9a6d76d3da outer;
    final AudioItem item;
    
    Audioplayer_1584818699_9a6d76d3da_TrackInfoFallbackRunnable(
        Audioplayer_1584818699_9a6d76d3da instance, AudioItem item) {
        this.outer = instance;
        this.item = item;
    }

    /**
     * Used when no track info is available: only the title and location come from the item, and
     * every other field is set empty before dialog 2 is shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.uri;

        outer.resetTrackInfoScroll();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
    
}
