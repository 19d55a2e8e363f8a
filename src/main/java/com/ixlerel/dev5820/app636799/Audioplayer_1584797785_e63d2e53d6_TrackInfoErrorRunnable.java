/*
 * Runnable bound to the owner activity: when run, it removes the owner's managed dialog 3 and then
 * shows a long unable_to_get_track_info toast.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584797785_e63d2e53d6_TrackInfoErrorRunnable implements Runnable {
	
	final Audioplayer_1584797785_e63d2e53d6 owner;
	
	Audioplayer_1584797785_e63d2e53d6_TrackInfoErrorRunnable(Audioplayer_1584797785_e63d2e53d6 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
