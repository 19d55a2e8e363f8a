package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584802028_959a1375ca_TrackInfoFallbackRunnable
        implements
        Runnable {
    final Audioplayer_1584802028_959a1375ca owner;
    final AudioItem item;

    Audioplayer_1584802028_959a1375ca_TrackInfoFallbackRunnable(Audioplayer_1584802028_959a1375ca owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows the item with all metadata blank. Unlike TrackTagsCallback,
        // prepareTrackInfoDialog runs here before the info fields are set.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.uri;
        owner.resetTrackInfoScroll();
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }
}
