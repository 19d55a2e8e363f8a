/*
 * Closes the player's dialog 3, then shows a long toast saying track info could not be fetched,
 * using the player activity as the toast's context.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584804410_bcb33fe11d_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1584804410_bcb33fe11d player;

    Audioplayer_1584804410_bcb33fe11d_TrackInfoErrorRunnable(Audioplayer_1584804410_bcb33fe11d player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
