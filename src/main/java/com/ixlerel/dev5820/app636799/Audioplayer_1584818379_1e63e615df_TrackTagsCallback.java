/*
 * Turns a finished tag lookup into the owner's track-info dialog: it closes dialog 3, ends the
 * lookup, fills the owner's fields, resets the scroll and then shows dialog 2. Title and
 * description always come from the AudioItem. Artist, album and year come from the TrackInfo, or
 * are blanked when it is null.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818379_1e63e615df_TrackTagsCallback
implements TrackInfoCallback
{
	final Audioplayer_1584818379_1e63e615df owner;
	final AudioItem item;

	Audioplayer_1584818379_1e63e615df_TrackTagsCallback(
		Audioplayer_1584818379_1e63e615df owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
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
