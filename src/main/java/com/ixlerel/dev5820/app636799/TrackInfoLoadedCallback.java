/*
 * Receives a finished track lookup. It removes dialog 3, stops the lookup, and fills the owner's
 * track info fields: title and description come from the item, and artist, album and year come
 * from the result. It then prepares and shows dialog 2, after all the fields are set.
 */
package com.ixlerel.dev5820.app636799;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1584801200_30a19db86b owner;
	TrackInfoLoadedCallback(Audioplayer_1584801200_30a19db86b owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
