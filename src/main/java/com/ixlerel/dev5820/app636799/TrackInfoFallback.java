package com.ixlerel.dev5820.app636799;

final class TrackInfoFallback implements Runnable {
      TrackInfoFallback(Audioplayer_1584798369_fdf72e570a activity, AudioItem audioitem) {
         super();
         this.activity = activity;
         item = audioitem;
      }

      @Override
      public final void run() {
          activity.removeDialog(3);
          activity.stopTrackInfoLookup();
          activity.prepareTrackInfoDialog();
         activity.trackInfoTitle = item.title;
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;
         activity.resetTrackInfoScroll();
         activity.showingTrackInfo = true;
         // The fields are filled before the dialog is shown, so it reads this item's values.
         activity.showDialog(2);
      }

   final AudioItem item;
   final Audioplayer_1584798369_fdf72e570a activity;
}
