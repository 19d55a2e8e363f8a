package com.ixlerel.dev5820.app636799;

final class TrackTagsCallback implements TrackInfoCallback
{

	final Audioplayer_1584804080_0fb1abcb96 activity;
	final AudioItem valRecord;


	TrackTagsCallback(Audioplayer_1584804080_0fb1abcb96 outerInstance, AudioItem argValRecord)
	{
		activity = outerInstance;
		valRecord = argValRecord;
	}


	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// A null info still shows the dialog, with empty artist, album and year. Title and URL
		// always come from the item, and the comment is always cleared.
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();

		activity.infoTitle = valRecord.title;
		if (info != null)
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}

		activity.infoComment = "";
		activity.infoUrl = valRecord.uri;

		// Fields are filled before applyTrackInfo and showDialog(2), so both read the new values.
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;

		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
