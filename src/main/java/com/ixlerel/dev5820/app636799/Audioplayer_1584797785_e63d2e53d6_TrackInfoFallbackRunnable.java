package com.ixlerel.dev5820.app636799;

/**
 * Fallback with no track info. The artist, album and genre fields are blanked, and only the item's
 * title and description are used.
 */
final class Audioplayer_1584797785_e63d2e53d6_TrackInfoFallbackRunnable implements Runnable {
	
	final Audioplayer_1584797785_e63d2e53d6 this$0;
	
	final AudioItem val$item;
	
	Audioplayer_1584797785_e63d2e53d6_TrackInfoFallbackRunnable(Audioplayer_1584797785_e63d2e53d6 audioplayer_1584797785_e63d2e53d6,
										 AudioItem audioItem) {
		this$0 = audioplayer_1584797785_e63d2e53d6;
		val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		
		this$0.stopTrackInfoLookup();
		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
	
}
