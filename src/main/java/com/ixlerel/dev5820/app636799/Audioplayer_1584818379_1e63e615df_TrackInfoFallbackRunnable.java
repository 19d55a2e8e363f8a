/*
 * Shows track info dialog 2 for an item with no tag data. It closes dialog 3, stops the lookup,
 * fills title and description from the item and blanks the other fields.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818379_1e63e615df_TrackInfoFallbackRunnable
implements Runnable
{
	final Audioplayer_1584818379_1e63e615df owner;
	final AudioItem item;

	Audioplayer_1584818379_1e63e615df_TrackInfoFallbackRunnable(
		Audioplayer_1584818379_1e63e615df owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Empty strings clear artist, album and year values that an earlier track left behind.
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
