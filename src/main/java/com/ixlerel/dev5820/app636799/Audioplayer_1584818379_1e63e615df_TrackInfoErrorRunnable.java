package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584818379_1e63e615df_TrackInfoErrorRunnable
implements Runnable
{
	final Audioplayer_1584818379_1e63e615df this$0;

	Audioplayer_1584818379_1e63e615df_TrackInfoErrorRunnable(
		Audioplayer_1584818379_1e63e615df audioplayer_1584818379_1e63e615df)
	{
		this$0 = audioplayer_1584818379_1e63e615df;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay open
		// behind the message.
		Toast.makeText(
			this$0,
			R.string.unable_to_get_track_info,
			1).show();
	}
}
