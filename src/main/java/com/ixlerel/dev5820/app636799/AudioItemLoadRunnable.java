/*
 * Fills the owner's track-info fields from the item alone, with its title and uri and blank
 * artist, album, genre and extra. It closes dialog 3, stops any lookup, marks the dialog ready and
 * shows dialog 2.
 */
package com.ixlerel.dev5820.app636799;

final class AudioItemLoadRunnable implements Runnable {
	final Audioplayer_1584801608_680b538868 owner;
	final AudioItem item;

	AudioItemLoadRunnable(final Audioplayer_1584801608_680b538868 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();

		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackExtra = "";
		owner.trackPath = item.uri;

		owner.resetTrackInfoScroll();
		owner.trackDialogReady = true;
		owner.showDialog(2);
	}
}
