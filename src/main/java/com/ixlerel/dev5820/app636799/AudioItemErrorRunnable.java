/*
 * Removes dialog 3 of the owner screen, then shows a long toast saying the track info could not be
 * got.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class AudioItemErrorRunnable implements Runnable {
    final Audioplayer_1584801608_680b538868 owner;

    AudioItemErrorRunnable(final Audioplayer_1584801608_680b538868 owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
