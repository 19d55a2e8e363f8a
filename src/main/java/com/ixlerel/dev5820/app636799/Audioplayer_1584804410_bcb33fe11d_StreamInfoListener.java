package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584804410_bcb33fe11d_StreamInfoListener implements PlaybackListener.PlaylistListener {
    final Audioplayer_1584804410_bcb33fe11d player;
    final AudioItem item;

    Audioplayer_1584804410_bcb33fe11d_StreamInfoListener(Audioplayer_1584804410_bcb33fe11d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String lastResult, int responseCode) {
        // Only the codes -3 and -1 keep the text.
        if (responseCode == -3 || responseCode == -1) {
            player.lastBadHtml = lastResult;
        }
    }
}
