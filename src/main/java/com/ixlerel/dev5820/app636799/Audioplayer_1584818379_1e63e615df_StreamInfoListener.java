package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584818379_1e63e615df_StreamInfoListener
implements PlaybackListener.PlaylistListener
{
	final Audioplayer_1584818379_1e63e615df this$0;
	final AudioItem val$item;

	Audioplayer_1584818379_1e63e615df_StreamInfoListener(
		Audioplayer_1584818379_1e63e615df audioplayer_1584818379_1e63e615df,
		AudioItem audioitem)
	{
		this$0 = audioplayer_1584818379_1e63e615df;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		// Hands the result, together with the captured item, to the outer class.
		this$0.showTrackInfo(
			val$item,
			trackresult);
	}

	/**
	 * Only codes -3 and -1 keep the text in lastHtml. All other codes are dropped.
	 */
	@Override
	public final void onError(String text, int code)
	{
		if (code != -3) {
			if (code != -1) {
				return;
			}
		}

		this$0.lastHtml = text;
	}
}
