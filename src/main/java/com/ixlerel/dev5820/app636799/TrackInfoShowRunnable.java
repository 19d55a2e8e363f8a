/*
 * Shows the owner's track-info dialog 2 for one AudioItem with only its title and description,
 * blanking artist, album, year and shoutcast. Like TrackInfoReadyCallback with a null TrackInfo,
 * except that prepareTrackInfoDialog runs before the fields are set.
 */
package com.ixlerel.dev5820.app636799;

final class TrackInfoShowRunnable
  implements Runnable
{
  final Audioplayer_1584798749_728f9139d4 owner;
  final AudioItem item;

  TrackInfoShowRunnable(Audioplayer_1584798749_728f9139d4 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLookup();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
