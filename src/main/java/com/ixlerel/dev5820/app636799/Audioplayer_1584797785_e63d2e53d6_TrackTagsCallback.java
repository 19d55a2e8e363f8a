/*
 * Callback that turns a tag lookup for one AudioItem into the owner's track info fields, then
 * removes dialog 3, resets the scroll, sets trackInfoShown and shows dialog 2. Title and
 * description come from the item, and comment is emptied.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797785_e63d2e53d6_TrackTagsCallback implements TrackInfoCallback {
	
	final Audioplayer_1584797785_e63d2e53d6 owner;
	
	final AudioItem item;
	
	Audioplayer_1584797785_e63d2e53d6_TrackTagsCallback(Audioplayer_1584797785_e63d2e53d6 owner,
										 AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.stopTrackInfoLookup();
		owner.infoTitle = item.title;
		// With no tags, artist, album and genre are emptied, so an earlier track's values don't
		// remain.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
	
}
