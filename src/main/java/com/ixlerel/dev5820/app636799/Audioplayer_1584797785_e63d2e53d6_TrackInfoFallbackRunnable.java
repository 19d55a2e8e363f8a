/*
 * Runnable that fills the owner's track info from the AudioItem alone. Title and description come
 * from the item, and artist, album, genre and comment are emptied. It then resets the scroll, sets
 * trackInfoShown and swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797785_e63d2e53d6_TrackInfoFallbackRunnable implements Runnable {
	
	final Audioplayer_1584797785_e63d2e53d6 owner;
	
	final AudioItem item;
	
	Audioplayer_1584797785_e63d2e53d6_TrackInfoFallbackRunnable(Audioplayer_1584797785_e63d2e53d6 owner,
										 AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
	
}
