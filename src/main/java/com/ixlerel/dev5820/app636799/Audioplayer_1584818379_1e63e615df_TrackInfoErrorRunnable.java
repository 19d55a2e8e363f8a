package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584818379_1e63e615df_TrackInfoErrorRunnable
implements Runnable
{
	final Audioplayer_1584818379_1e63e615df owner;

	Audioplayer_1584818379_1e63e615df_TrackInfoErrorRunnable(
		Audioplayer_1584818379_1e63e615df owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay open behind the message.
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
