/*
 * Receives the outcome of a stream-metadata lookup for one audio item and passes it on to the
 * owner. A result goes to the owner's showTrackInfo, and certain error codes store the failing uri
 * in owner.lastBadHtml.
 */
package com.ixlerel.dev5820.app636799;

/*
 *********************************************************************
 * Implements the PlaylistListener interface
 */

final class Audioplayer_1584802028_959a1375ca_StreamInfoListener
        implements
        PlaybackListener.PlaylistListener {
    final Audioplayer_1584802028_959a1375ca owner;
    final AudioItem item;

    Audioplayer_1584802028_959a1375ca_StreamInfoListener(Audioplayer_1584802028_959a1375ca owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The result is paired with the item captured at construction, which tells the owner which
        // track it describes.
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only UNSUPPORTED_SERVER and PARSE_ERROR put the uri in lastBadHtml; others are dropped
        // without effect.
        switch (code) {
            case TrackInfoLoader.UNSUPPORTED_SERVER:
            case TrackInfoLoader.PARSE_ERROR:
                owner.lastBadHtml = uri;
                break;
        }
    }
}
