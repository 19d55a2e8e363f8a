package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818379_1e63e615df_TrackTagsCallback
implements TrackInfoCallback
{
	final Audioplayer_1584818379_1e63e615df this$0;
	final AudioItem val$item;

	Audioplayer_1584818379_1e63e615df_TrackTagsCallback(
		Audioplayer_1584818379_1e63e615df audioplayer_1584818379_1e63e615df,
		AudioItem audioitem)
	{
		this$0 = audioplayer_1584818379_1e63e615df;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.trackInfoTitle = val$item.title;
		// A null result clears artist, album and year to empty strings, so values from a previous
		// track are not shown.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
