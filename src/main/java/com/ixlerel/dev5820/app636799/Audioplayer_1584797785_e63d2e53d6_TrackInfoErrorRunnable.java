package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

/**
 * Failure path. It only removes dialog 3 and shows a toast, leaving every info field unchanged.
 */
final class Audioplayer_1584797785_e63d2e53d6_TrackInfoErrorRunnable implements Runnable {
	
	final Audioplayer_1584797785_e63d2e53d6 this$0;
	
	Audioplayer_1584797785_e63d2e53d6_TrackInfoErrorRunnable(Audioplayer_1584797785_e63d2e53d6 audioplayer_1584797785_e63d2e53d6) {
		this$0 = audioplayer_1584797785_e63d2e53d6;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
