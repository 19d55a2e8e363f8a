package com.ixlerel.dev5820.app636799;

/**
 * Runnable that shows track info built only from the item's title and description, clearing
 * artist, album, year and shoutcast to empty strings, then resetting the scroll, setting the
 * showing flag and opening dialog 2.
 */
final class TrackInfoFallback implements Runnable {
      TrackInfoFallback(Audioplayer_1584798369_fdf72e570a owner, AudioItem item) {
         super();
         this.owner = owner;
         this.item = item;
      }

      @Override
      public final void run() {
          owner.removeDialog(3);
          owner.stopTrackInfoLookup();
          // Here the dialog is prepared before the fields are filled, whereas TrackInfoReceiver
          // prepares it after filling them.
          owner.prepareTrackInfoDialog();
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         owner.resetTrackInfoScroll();
         owner.showingTrackInfo = true;
         owner.showDialog(2);
      }

   final AudioItem item;
   final Audioplayer_1584798369_fdf72e570a owner;
}
