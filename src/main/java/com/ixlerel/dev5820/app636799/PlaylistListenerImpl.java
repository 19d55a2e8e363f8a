/*
 * Routes playlist listener callbacks to the owner: a result is shown as track info for the stored
 * item, and an error records the failing uri in owner.lastBadHtml only for two error codes.
 */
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
	public final void onError(String uri, int code)
	{
		// Only UNSUPPORTED_SERVER and PARSE_ERROR record the uri; every other code is ignored.
		if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR)
		{
			owner.lastBadHtml = uri;
		}
	}
}
