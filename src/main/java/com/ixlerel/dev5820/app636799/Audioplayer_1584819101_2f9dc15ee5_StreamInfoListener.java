package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584819101_2f9dc15ee5_StreamInfoListener
        implements PlaybackListener.PlaylistListener {
    Audioplayer_1584819101_2f9dc15ee5_StreamInfoListener(Audioplayer_1584819101_2f9dc15ee5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        // showTrackInfo gets both the outer instance and the item captured when this callback was
        // built.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastErrorMessage = s;
        }
    }

    final Audioplayer_1584819101_2f9dc15ee5 owner;
    final AudioItem item;
}
