/*
 * Runnable that closes the owner's dialog with id 3 and shows a long toast saying track info could
 * not be obtained. Because it touches a dialog and a Toast, it has to run on the UI thread.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

/*
 *********************************************************************
 * Implements the Runnable interface run() method
 */

final class Audioplayer_1584802028_959a1375ca_TrackInfoErrorRunnable
        implements
        Runnable {
    final Audioplayer_1584802028_959a1375ca owner;

    Audioplayer_1584802028_959a1375ca_TrackInfoErrorRunnable(Audioplayer_1584802028_959a1375ca owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
