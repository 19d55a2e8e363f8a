/*
 * Passes the result of a track lookup for one AudioItem to the owner's showTrackInfo, and on error
 * records the failing uri on the owner for just two error codes.
 */
package com.ixlerel.dev5820.app636799;

final class TrackInfoLoadListener
  implements PlaybackListener.PlaylistListener
{
  final Audioplayer_1584798749_728f9139d4 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audioplayer_1584798749_728f9139d4 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult)
  {
    this.owner.showTrackInfo(this.item, trackResult);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only UNSUPPORTED_SERVER and PARSE_ERROR store the uri in lastBadHtml. Other codes are
    // dropped.
    if ((code == TrackInfoLoader.UNSUPPORTED_SERVER) || (code == TrackInfoLoader.PARSE_ERROR))
      this.owner.lastBadHtml = uri;
  }
}
