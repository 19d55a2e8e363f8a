package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584800901_10d2468426_TrackTagsCallback implements TrackInfoCallback {
    final Audioplayer_1584800901_10d2468426 activity;
    final AudioItem item;

    Audioplayer_1584800901_10d2468426_TrackTagsCallback(final Audioplayer_1584800901_10d2468426 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. The clear comes first so the fields set below
        // are not wiped.
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked. The shoutcast field is always
        // blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
