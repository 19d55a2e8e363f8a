/*
 * Reports a failed track-info lookup on the owning activity without writing any of its track-info
 * fields or the showingTrackInfo flag, so this path never opens dialog 2.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584800901_10d2468426_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1584800901_10d2468426 owner;

    Audioplayer_1584800901_10d2468426_TrackInfoErrorRunnable(final Audioplayer_1584800901_10d2468426 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of the track dialog.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
