/*
 * Schedules, and cancels, a repeating wake-up alarm that broadcasts to NotificationReceiver.
 * startService always cancels first, then raises the shared static interval to the stored sync
 * time when that is larger, and fires the first broadcast START_DELAY seconds from now.
 */
package com.beldalia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import java.util.Calendar;

public class NSManager {
	//Delay in seconds before the first run of the service
	private int START_DELAY = 5;

	public static long UPDATE_INTERVAL = 60 * 15 * 1000;	//Sync each 15 minute by default

	private AlarmManager alarms;
	private PendingIntent tracking;
	private Context context;

	public NSManager(Context c) {
		context = c;
		alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
	}

	public void startService() {
		stopService();

		// The interval only grows: from the default 900000 ms, a stored 1800000 makes it 30
		// minutes, while a stored 600000 is ignored. Being static, a raised value persists for
		// later calls.
		if(SessionManager.newInstance(context, Codes.PREFERENCES).getInt(Params.SYNC_TIME) > UPDATE_INTERVAL) {
			UPDATE_INTERVAL = SessionManager.newInstance(context, Codes.PREFERENCES).getInt(Params.SYNC_TIME);
		}

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, START_DELAY);

		Intent intent	= new Intent(context, NotificationReceiver.class);
		tracking		= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), UPDATE_INTERVAL, tracking);
	}

	public void stopService() {
		// Built from the same receiver class and request code 0 as in startService, so the cancel
		// targets that alarm.
		Intent intent	= new Intent(context, NotificationReceiver.class);
		tracking		= PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(tracking);
	}
}
