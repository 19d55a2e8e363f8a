package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818699_9a6d76d3da_TrackTagsCallback implements TrackInfoCallback {
    
    final Audioplayer_1584818699_9a6d76d3da outer;
    final AudioItem item;
    
    Audioplayer_1584818699_9a6d76d3da_TrackTagsCallback(
        Audioplayer_1584818699_9a6d76d3da instance, AudioItem item) {
        this.outer = instance;
        this.item = item;
    }

    /**
     * With a null track_info, artist, album and genre become empty strings, so none of these
     * fields is left null. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo track_info) {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();

        outer.trackTitle = item.title;
        if (track_info != null) {
            outer.trackArtist = track_info.artist;
            outer.trackAlbum = track_info.album;
            outer.trackGenre = track_info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        outer.trackComment = "";
        outer.trackLocation = item.uri;

        outer.resetTrackInfoScroll();
        outer.trackInfoShown = true;
        outer.prepareTrackInfoDialog();
        // Shown only after every track field and trackInfoShown are set.
        outer.showDialog(2);
    }
    
}
