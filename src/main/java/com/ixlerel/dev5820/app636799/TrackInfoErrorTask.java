/*
 * When run, removes the owner's dialog 3 and shows a long toast saying that track info could not
 * be obtained.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1584801200_30a19db86b owner;
	TrackInfoErrorTask(Audioplayer_1584801200_30a19db86b owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
