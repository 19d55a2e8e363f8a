package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

/*
 *********************************************************************
 * Implements the Runnable interface run() method
 */

final class Audioplayer_1584802028_959a1375ca_TrackInfoErrorRunnable
        implements
        Runnable {
    final Audioplayer_1584802028_959a1375ca this$0;

    Audioplayer_1584802028_959a1375ca_TrackInfoErrorRunnable(Audioplayer_1584802028_959a1375ca audioplayer_1584802028_959a1375ca) {
        this$0 = audioplayer_1584802028_959a1375ca;
    }

    @Override
    public final void run() {
        // Leaves the info fields and infoDialogPending unchanged. Only dialog 3 is removed and a
        // toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
