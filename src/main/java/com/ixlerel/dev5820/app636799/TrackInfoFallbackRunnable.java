package com.ixlerel.dev5820.app636799;

final class TrackInfoFallbackRunnable implements Runnable
{

	final Audioplayer_1584804080_0fb1abcb96 activity;
	final AudioItem valRecord;


	TrackInfoFallbackRunnable(Audioplayer_1584804080_0fb1abcb96 outerInstance, AudioItem argValRecord)
	{
		activity = outerInstance;
		valRecord = argValRecord;
	}


	@Override
	public final void run()
	{
		// Shows the same dialog as a null-info result, with only the item's title and URL. Here
		// prepareInfoDialog runs before the fields are set.
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = valRecord.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoUrl = valRecord.uri;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}
