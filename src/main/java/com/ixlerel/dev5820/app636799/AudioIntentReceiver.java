/*
 * Receives broadcasts sent to it and ignores each one, since onReceive has an empty body.
 */
package com.ixlerel.dev5820.app636799;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}

}
