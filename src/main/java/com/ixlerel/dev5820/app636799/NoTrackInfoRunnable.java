/*
 * Runs on behalf of an Audioplayer_1584798749_728f9139d4 screen: it removes that screen's dialog
 * 3, then shows a long toast saying the track info could not be got.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class NoTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1584798749_728f9139d4 owner;

  NoTrackInfoRunnable(Audioplayer_1584798749_728f9139d4 owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
