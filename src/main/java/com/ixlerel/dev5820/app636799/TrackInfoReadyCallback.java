/*
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2. Title and description
 * come from the item, while artist, album and year come from the TrackInfo, or are blank when it
 * is null. The shoutcast field is always cleared. Dialog 3 is removed and the lookup stopped
 * before the fields are set.
 */
package com.ixlerel.dev5820.app636799;

final class TrackInfoReadyCallback
  implements TrackInfoCallback
{
  final Audioplayer_1584798749_728f9139d4 owner;
  final AudioItem item;

  TrackInfoReadyCallback(Audioplayer_1584798749_728f9139d4 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLookup();
    this.owner.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after the fields are filled.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
