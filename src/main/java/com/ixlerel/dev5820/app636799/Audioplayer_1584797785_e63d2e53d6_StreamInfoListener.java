/*
 * Forwards the result of a stream info lookup for one AudioItem to the owning player activity. A
 * result goes to owner.showTrackInfo together with the stored item, and an error may record the
 * uri in owner.lastBadHtml.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797785_e63d2e53d6_StreamInfoListener implements PlaybackListener.PlaylistListener {
	
	final Audioplayer_1584797785_e63d2e53d6 owner;
	
	final AudioItem item;
	
	Audioplayer_1584797785_e63d2e53d6_StreamInfoListener(Audioplayer_1584797785_e63d2e53d6 owner,
										 AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// only these error codes keep the uri
		if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
			owner.lastBadHtml = uri;
		}
	}
	
}
