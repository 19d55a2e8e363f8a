package com.ixlerel.dev5820.app636799;

/**
 * Same steps as AudioItemTrackInfoCallback without looked-up info. Only title and path are filled;
 * the other fields are cleared.
 */
final class AudioItemLoadRunnable implements Runnable {
	final Audioplayer_1584801608_680b538868 outer;
	final AudioItem item;

	AudioItemLoadRunnable(final Audioplayer_1584801608_680b538868 outer, final AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();

		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackExtra = "";
		outer.trackPath = item.uri;

		outer.resetTrackInfoScroll();
		outer.trackDialogReady = true;
		outer.showDialog(2);
	}
}
