/*
 * Re-sends each key-down event from an incoming broadcast, such as a media button press, inside
 * the app as a local broadcast with action "remotekey" and the same KeyEvent extra.
 */
package it.rockit.android.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public class mediabroadcast extends BroadcastReceiver
{

    public void onReceive(Context context, Intent intent) 
    {
    	utility.info("mediabroadcast");
    	LocalBroadcastManager mLocalBroadcastManager = null;
    	Bundle extras  = intent.getExtras();
    	// Intents without extras carry no key event, so they are dropped.
    	if(extras == null) return;
    	if( extras.get(Intent.EXTRA_KEY_EVENT) != null )
    	{
    		if(mLocalBroadcastManager == null) mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    		KeyEvent key = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
			// Only ACTION_DOWN is forwarded, so one press yields one broadcast rather than one for
			// down and another for up.
			if( key.getAction() == KeyEvent.ACTION_DOWN ){
		         Intent mIntent = new Intent("remotekey");
		         mIntent.putExtra(Intent.EXTRA_KEY_EVENT, key);
		         mLocalBroadcastManager.sendBroadcast(mIntent);
			}
    	}
    }
}
