package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818379_1e63e615df_TrackInfoFallbackRunnable
implements Runnable
{
	final Audioplayer_1584818379_1e63e615df this$0;
	final AudioItem val$item;

	Audioplayer_1584818379_1e63e615df_TrackInfoFallbackRunnable(
		Audioplayer_1584818379_1e63e615df audioplayer_1584818379_1e63e615df,
		AudioItem audioitem)
	{
		this$0 = audioplayer_1584818379_1e63e615df;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only what the item itself provides. Artist, album, year and Shoutcast fields are
		// blanked, and dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
