package com.ixlerel.dev5820.app636799;

/*
 *********************************************************************
 * Implements the PlaylistListener interface
 */

final class Audioplayer_1584802028_959a1375ca_StreamInfoListener
        implements
        PlaybackListener.PlaylistListener {
    /**
     * Listener bound to one AudioItem, captured when it is created.
     */
    final Audioplayer_1584802028_959a1375ca this$0;
    final AudioItem val$a;

    Audioplayer_1584802028_959a1375ca_StreamInfoListener(Audioplayer_1584802028_959a1375ca audioplayer_1584802028_959a1375ca, AudioItem audioitem) {
        this$0 = audioplayer_1584802028_959a1375ca;
        val$a = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        // Passes the result on together with the item it was requested for.
        this$0.showTrackInfo(val$a, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message in lastLookupError. Any other code is dropped
        // without effect.
        switch (i) {
            case -3:
            case -1:
                this$0.lastLookupError = s;
                break;
        }
    }
}
