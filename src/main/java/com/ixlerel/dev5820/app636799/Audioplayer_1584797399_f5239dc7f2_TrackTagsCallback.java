/*
 * Receives tag data for one item and fills the player's track-info fields, then shows dialog 2. It
 * removes dialog 3 and ends the lookup first. Title and description come from the item, and
 * artist, album and year come from the tags. The shoutcast text is blanked and the scroll is
 * reset, and showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2).
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797399_f5239dc7f2_TrackTagsCallback implements TrackInfoCallback
{
    final Audioplayer_1584797399_f5239dc7f2 player;
    final AudioItem item;
    
    Audioplayer_1584797399_f5239dc7f2_TrackTagsCallback(final Audioplayer_1584797399_f5239dc7f2 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.player.removeDialog(3);
        this.player.stopTrackInfoLookup();
        this.player.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so these fields hold empty strings
        // rather than null.
        if (trackInfo != null)
        {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.resetTrackInfoScroll();
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}
