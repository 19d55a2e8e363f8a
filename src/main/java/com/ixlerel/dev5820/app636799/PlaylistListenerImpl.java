package com.ixlerel.dev5820.app636799;

final class PlaylistListenerImpl implements PlaybackListener.PlaylistListener
{

	final Audioplayer_1584804080_0fb1abcb96 owner;
	final AudioItem item;


	PlaylistListenerImpl(Audioplayer_1584804080_0fb1abcb96 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onResult(TrackResult result)
	{
		owner.showTrackInfo(item, result);
	}


	@Override
	public final void onError(String message, int type)
	{
		// Only types -3 and -1 record the message; every other type is ignored.
		if (type == -3 || type == -1)
		{
			owner.errorMessage = message;
		}
	}
}
