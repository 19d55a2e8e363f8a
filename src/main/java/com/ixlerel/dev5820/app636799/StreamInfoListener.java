/*
 * Forwards a track lookup result, together with the item it was started for, to the owner's static
 * onTrackInfoLoaded, and on error may record the failing uri on the owner.
 */
package com.ixlerel.dev5820.app636799;

final class StreamInfoListener implements PlaybackListener.PlaylistListener {
	final AudioItem item;
	final Audioplayer_1584801200_30a19db86b owner;
	StreamInfoListener(Audioplayer_1584801200_30a19db86b owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Audioplayer_1584801200_30a19db86b.onTrackInfoLoaded(owner, item, trackResult);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only these error codes keep the uri
		if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
			// Any other error code is ignored here and leaves lastBadHtml at its previous value.
			owner.lastBadHtml = uri;
		}
	}
}
