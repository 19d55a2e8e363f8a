/*
 * Takes the result of a stream-info lookup for one audio item back to the player that started it.
 * A result goes straight to the player's showTrackInfo with the stored item. An error changes
 * nothing else; for the two listed codes it records the failing uri in the player's lastBadHtml
 * field.
 */
package com.ixlerel.dev5820.app636799;

final class Audioplayer_1584797399_f5239dc7f2_StreamInfoListener implements PlaybackListener.PlaylistListener
{
    final Audioplayer_1584797399_f5239dc7f2 player;
    final AudioItem item;
    
    Audioplayer_1584797399_f5239dc7f2_StreamInfoListener(final Audioplayer_1584797399_f5239dc7f2 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackResult result)
    {
        this.player.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String uri, final int code)
    {
        // Only UNSUPPORTED_SERVER and PARSE_ERROR record lastBadHtml. All other codes are ignored.
        if (code == TrackInfoLoader.UNSUPPORTED_SERVER || code == TrackInfoLoader.PARSE_ERROR)
        {
            this.player.lastBadHtml = uri;
        }
    }
}
