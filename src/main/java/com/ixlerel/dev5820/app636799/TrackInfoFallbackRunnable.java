/*
 * Shows track info when no tags are available: it closes dialog 3, stops the lookup, and opens
 * dialog 2 with only the item's title and uri, leaving the other fields empty.
 */
package com.ixlerel.dev5820.app636799;

final class TrackInfoFallbackRunnable implements Runnable
{

	final Audioplayer_1584804080_0fb1abcb96 owner;
	final AudioItem item;


	TrackInfoFallbackRunnable(Audioplayer_1584804080_0fb1abcb96 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		// The dialog is prepared before the info fields are filled, while TrackTagsCallback
		// prepares it after filling them.
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoUrl = item.uri;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}
}
