/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info message as a long toast, as
 * a Runnable that can be posted for later.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584797066_0f552ca99c_TrackInfoErrorRunnable
        implements Runnable {
    final Audioplayer_1584797066_0f552ca99c owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1584797066_0f552ca99c_TrackInfoErrorRunnable(Audioplayer_1584797066_0f552ca99c owner) {
        this.owner = owner;
    }
}
