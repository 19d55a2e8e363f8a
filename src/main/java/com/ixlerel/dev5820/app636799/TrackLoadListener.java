package com.ixlerel.dev5820.app636799;

final class TrackLoadListener implements com.ixlerel.dev5820.app636799.PlaybackListener.PlaylistListener {
      @Override
      public final void onResult(TrackResult trackResult) {
            owner.showTrackInfoLoading(item, trackResult);
         }

      @Override
      public final void onError(String s, int i) {
            // Only codes -3 and -1 record the message; other codes are ignored.
            if (i == -3 || i == -1)
               owner.lastBadHtml = s;
         }

      TrackLoadListener(Audioplayer_1584798369_fdf72e570a owner, AudioItem item) {
         super();
         this.owner = owner;
         this.item = item;
      }

   final AudioItem item;
   final Audioplayer_1584798369_fdf72e570a owner;
}
