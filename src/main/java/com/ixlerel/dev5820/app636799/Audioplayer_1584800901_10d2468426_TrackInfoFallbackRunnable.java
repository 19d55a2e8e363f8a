package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584800901_10d2468426_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1584800901_10d2468426 activity;
    final AudioItem item;

    Audioplayer_1584800901_10d2468426_TrackInfoFallbackRunnable(final Audioplayer_1584800901_10d2468426 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track dialog with only the item's own title and description. Artist, album,
        // year and shoutcast stay empty.
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLookup();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
