/*
 * When run, removes dialog 3, stops the lookup and shows dialog 2 filled only from the item
 * itself: its title and description. The artist, album, year and shoutcast fields are set to empty
 * strings.
 */
package com.ixlerel.dev5820.app636799;

final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audioplayer_1584801200_30a19db86b owner;
	TrackInfoFallbackTask(Audioplayer_1584801200_30a19db86b owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		// Unlike TrackInfoLoadedCallback, this prepares the dialog before the track info fields
		// are assigned.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
