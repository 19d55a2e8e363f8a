/*
 * Removes dialog 3 from the player activity, then shows a long toast saying track info could not
 * be fetched. Its only state is the player reference it was built with.
 */
package com.ixlerel.dev5820.app636799;

import android.widget.Toast;

final class Audioplayer_1584797399_f5239dc7f2_TrackInfoErrorRunnable implements Runnable 
{
    final Audioplayer_1584797399_f5239dc7f2 player;
    
    Audioplayer_1584797399_f5239dc7f2_TrackInfoErrorRunnable(final Audioplayer_1584797399_f5239dc7f2 player)
    {
        this.player = player;
    }
    
    @Override
    public final void run()
    {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
