/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584819101_2f9dc15ee5_TrackInfoErrorRunnable
        implements Runnable {
    Audioplayer_1584819101_2f9dc15ee5_TrackInfoErrorRunnable(Audioplayer_1584819101_2f9dc15ee5 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Used for both calls, so it must be the Context the toast is made with.
     */
    final Audioplayer_1584819101_2f9dc15ee5 owner;
}
