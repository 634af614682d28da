/*
 * Handles each alarm broadcast set up by NSManager: if notifications are turned off in the login
 * session it cancels the alarm so no further broadcasts arrive, otherwise it starts NotifService
 * to check the server.
 */
package com.beldalia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("notification receiver", "Location request received");
		//Check the allow notification
		if(!SessionManager.newInstance(context, Codes.LOGIN).getBoolean(Params.NOTIFICATIONS)) {	//If notification disabled
			NSManager	nsManager = new NSManager(context);
			nsManager.stopService();
		}
		else {
			context.startService(new Intent(context, NotifService.class));
		}
	}
}
