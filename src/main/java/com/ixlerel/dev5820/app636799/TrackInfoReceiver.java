package com.ixlerel.dev5820.app636799;

/**
 * Callback for a track info lookup: it closes dialog 3, stops the lookup, fills the owner's track
 * info fields and opens dialog 2, taking the title and description from the item and artist, album
 * and year from the result.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
           owner.removeDialog(3);
           owner.stopTrackInfoLookup();
         owner.trackInfoTitle = item.title;
         // A null result still opens the dialog, with empty artist, album and year.
         if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
         } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
         }
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         owner.resetTrackInfoScroll();
         owner.showingTrackInfo = true;
         // Prepared after the fields are set, unlike TrackInfoFallback, which prepares before
         // setting them.
         owner.prepareTrackInfoDialog();
         owner.showDialog(2);
      }

      TrackInfoReceiver(Audioplayer_1584798369_fdf72e570a owner, AudioItem item) {
         super();
         this.owner = owner;
         this.item = item;
      }

   final AudioItem item;
   final Audioplayer_1584798369_fdf72e570a owner;
}
