package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818699_9a6d76d3da_TrackTagsCallback implements TrackInfoCallback {
    
    final Audioplayer_1584818699_9a6d76d3da owner;
    final AudioItem item;
    
    Audioplayer_1584818699_9a6d76d3da_TrackTagsCallback(
        Audioplayer_1584818699_9a6d76d3da owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * With a null trackInfo, artist, album and genre become empty strings, so none of these
     * fields is left null. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();

        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }

        owner.trackComment = "";
        owner.trackLocation = item.uri;

        owner.resetTrackInfoScroll();
        owner.trackInfoShown = true;
        owner.prepareTrackInfoDialog();
        // Shown only after every track field and trackInfoShown are set.
        owner.showDialog(2);
    }
    
}
