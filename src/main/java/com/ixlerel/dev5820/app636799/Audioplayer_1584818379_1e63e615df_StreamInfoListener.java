/*
 * Forwards a track-info lookup result, paired with the audio item it was made for, to the owner's
 * showTrackInfo; on failure it may keep the failing uri in the owner's lastBadHtml.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818379_1e63e615df_StreamInfoListener
implements PlaybackListener.PlaylistListener
{
	final Audioplayer_1584818379_1e63e615df owner;
	final AudioItem item;

	Audioplayer_1584818379_1e63e615df_StreamInfoListener(
		Audioplayer_1584818379_1e63e615df owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackResult)
	{
		owner.showTrackInfo(
			item,
			trackResult);
	}

	/**
	 * Only UNSUPPORTED_SERVER and PARSE_ERROR keep the uri in lastBadHtml. Other codes are dropped.
	 */
	@Override
	public final void onError(String uri, int code)
	{
		// The two nested checks act as an OR, so any other code returns early and leaves an
		// earlier lastBadHtml value unchanged.
		if (code != TrackInfoLoader.UNSUPPORTED_SERVER) {
			if (code != TrackInfoLoader.PARSE_ERROR) {
				return;
			}
		}

		owner.lastBadHtml = uri;
	}
}
