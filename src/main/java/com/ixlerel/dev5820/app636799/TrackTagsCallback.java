/*
 * Receives a track-tag lookup result and shows it in dialog 2. Title and uri always come from the
 * item, and a null info leaves artist, album and year empty.
 */
package com.ixlerel.dev5820.app636799;

final class TrackTagsCallback implements TrackInfoCallback
{

	final Audioplayer_1584804080_0fb1abcb96 owner;
	final AudioItem item;


	TrackTagsCallback(Audioplayer_1584804080_0fb1abcb96 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();

		owner.infoTitle = item.title;
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoComment = "";
		owner.infoUrl = item.uri;

		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;

		// Preparing the dialog after the fields are set lets it display the new values.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
