/*
 * Closes the owner's dialog with id 3, then shows a long toast with the unable_to_get_track_info
 * text, as a Runnable that can be posted to a Handler.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584818699_9a6d76d3da_TrackInfoErrorRunnable implements Runnable {
    
    final Audioplayer_1584818699_9a6d76d3da owner;
    
    Audioplayer_1584818699_9a6d76d3da_TrackInfoErrorRunnable(
        Audioplayer_1584818699_9a6d76d3da owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
