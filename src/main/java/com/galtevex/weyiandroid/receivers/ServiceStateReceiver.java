/*
 * Matches the device-token reset action, but takes no action for it or for any other broadcast.
 */
package com.galtevex.weyiandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals("com.galtevex.weyiandroid.RESET_DEVICE_TOKEN")){
		}
	}
}
