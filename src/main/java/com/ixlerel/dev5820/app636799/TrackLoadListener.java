package com.ixlerel.dev5820.app636799;

/**
 * Listener bound to an owner and an item: a result is passed with the item to the owner's
 * showTrackInfo, and an error may record the failing uri in the owner's lastBadHtml.
 */
final class TrackLoadListener implements com.ixlerel.dev5820.app636799.PlaybackListener.PlaylistListener {
      @Override
      public final void onResult(TrackResult trackResult) {
            owner.showTrackInfo(item, trackResult);
         }

      @Override
      public final void onError(String uri, int code) {
            // Only UNSUPPORTED_SERVER and PARSE_ERROR record the uri; other codes are ignored.
            if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR)
               owner.lastBadHtml = uri;
         }

      TrackLoadListener(Audioplayer_1584798369_fdf72e570a owner, AudioItem item) {
         super();
         this.owner = owner;
         this.item = item;
      }

   final AudioItem item;
   final Audioplayer_1584798369_fdf72e570a owner;
}
