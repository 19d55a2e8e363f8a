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
    public final void onError(String uri, int code) {
        // Only UNSUPPORTED_SERVER and PARSE_ERROR store the uri; all other codes are ignored.
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR) {
            owner.lastBadHtml = uri;
        }
    }

    final Audioplayer_1584819101_2f9dc15ee5 owner;
    final AudioItem item;
}
