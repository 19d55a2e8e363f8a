/*
 * Posted as a Runnable, it closes the owner's dialog 3 and reports with a long toast that track
 * info could not be fetched.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584796723_d2451f92b3_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1584796723_d2451f92b3 owner;
    
    Audioplayer_1584796723_d2451f92b3_TrackInfoErrorRunnable(final Audioplayer_1584796723_d2451f92b3 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // removeDialog discards the dialog instead of only hiding it, so a later showDialog(3)
        // builds it again.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
