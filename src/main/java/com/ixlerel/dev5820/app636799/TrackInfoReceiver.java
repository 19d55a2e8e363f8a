package com.ixlerel.dev5820.app636799;

final class TrackInfoReceiver implements TrackInfoCallback {
      @Override
      public final void onTrackInfo(TrackInfo trackinfo) {
           activity.removeDialog(3);
           activity.stopTrackInfoLookup();
         activity.trackInfoTitle = item.title;
         // With no track info, the fields are blanked so the previous track's values are not
         // shown.
         if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
         } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
         }
         // The shoutcast field is always cleared for a track item.
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;
         activity.resetTrackInfoScroll();
         activity.showingTrackInfo = true;
         activity.prepareTrackInfoDialog();
         // All fields are set before this call, so the dialog reads the new values.
         activity.showDialog(2);
      }

      TrackInfoReceiver(Audioplayer_1584798369_fdf72e570a activity, AudioItem audioitem) {
         super();
         this.activity = activity;
         item = audioitem;
      }

   final AudioItem item;
   final Audioplayer_1584798369_fdf72e570a activity;
}
