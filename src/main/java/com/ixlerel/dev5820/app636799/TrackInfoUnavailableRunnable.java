/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * owner as the Context.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{

	final Audioplayer_1584804080_0fb1abcb96 owner;


	TrackInfoUnavailableRunnable(Audioplayer_1584804080_0fb1abcb96 owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
