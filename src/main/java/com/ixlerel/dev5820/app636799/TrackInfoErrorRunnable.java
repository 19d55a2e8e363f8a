/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
      @Override
      public final void run() {
           owner.removeDialog(3);
          Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }

      TrackInfoErrorRunnable(Audioplayer_1584798369_fdf72e570a owner) {
         super();
         this.owner = owner;
      }

   final Audioplayer_1584798369_fdf72e570a owner;
}
