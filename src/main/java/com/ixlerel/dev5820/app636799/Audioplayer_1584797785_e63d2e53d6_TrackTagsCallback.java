package com.ixlerel.dev5820.app636799;

/**
 * Callback for one captured item. It fills the info fields before showing dialog 2.
 */
final class Audioplayer_1584797785_e63d2e53d6_TrackTagsCallback implements TrackInfoCallback {
	
	final Audioplayer_1584797785_e63d2e53d6 this$0;
	
	final AudioItem val$item;
	
	Audioplayer_1584797785_e63d2e53d6_TrackTagsCallback(Audioplayer_1584797785_e63d2e53d6 audioplayer_1584797785_e63d2e53d6,
										 AudioItem audioItem) {
		this$0 = audioplayer_1584797785_e63d2e53d6;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		
		this$0.stopTrackInfoLookup();
		this$0.infoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always cleared, even when track info is present.
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.trackInfoShown = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
	
}
