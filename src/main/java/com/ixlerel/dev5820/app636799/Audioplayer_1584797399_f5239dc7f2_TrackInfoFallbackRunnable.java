/*
 * Fills the player's track-info fields from the audio item alone, then shows dialog 2. It removes
 * dialog 3 and ends the lookup first. Title and description come from the item, and artist, album,
 * year and shoutcast text are blanked.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797399_f5239dc7f2_TrackInfoFallbackRunnable implements Runnable
{
    final Audioplayer_1584797399_f5239dc7f2 player;
    final AudioItem item;
    
    Audioplayer_1584797399_f5239dc7f2_TrackInfoFallbackRunnable(final Audioplayer_1584797399_f5239dc7f2 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.player.removeDialog(3);
        this.player.stopTrackInfoLookup();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.resetTrackInfoScroll();
        // The flag and all fields are set before showDialog(2), so the dialog finds them ready.
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
