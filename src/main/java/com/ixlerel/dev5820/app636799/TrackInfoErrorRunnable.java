package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
      @Override
      public final void run() {
           owner.removeDialog(3);
          // 1 is Toast.LENGTH_LONG.
          Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
      }

      TrackInfoErrorRunnable(Audioplayer_1584798369_fdf72e570a owner) {
         super();
         this.owner = owner;
      }

   final Audioplayer_1584798369_fdf72e570a owner;
}
