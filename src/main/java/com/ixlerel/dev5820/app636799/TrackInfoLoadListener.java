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
  public final void onError(String content, int errorCode)
  {
    // Only error codes -3 and -1 store the returned content in lastBadHtml. Other codes are
    // dropped.
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = content;
  }
}
