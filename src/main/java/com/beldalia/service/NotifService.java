/*
 * Background service that asks the server whether a new notification exists and posts it. Each
 * start sends the stored session id and last seen notification id; the reply goes to
 * handleResponse, which posts a notification only when the returned id exceeds the stored one and
 * then saves that id, so the same item is not shown twice.
 */
package com.beldalia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.beldalia.R;
import com.beldalia.activity.WebLaunchActivity;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.response.Response;

import org.json.JSONObject;

public class NotifService extends Service {

	@Nullable @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public NotifService() {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// create request body
		JSONObject	body	= Server.jsonObject();
		SessionManager session = SessionManager.newInstance(getApplicationContext(), Codes.LOGIN);
		try {
			// A failure here is logged and the request is still sent with whatever fields were
			// already added.
			body.put(Params.SESSION_ID, session.getString(Params.SESSION_ID));
			body.put(Params.LAST_ID, session.getInt(Params.LAST_ID));
		}
		catch (Exception e) {
			ErrorLog el = new ErrorLog();
			el.log("NotifService.onStartCommand()", e.toString());
		}
		Server.fetch(getApplicationContext(), Server.NEW_URL + "Check_Notification", body, "", new Server.OnResponseListener() {
			@Override
			public void onJSONResponse(Response response, String tag) {
				handleResponse(response);
			}
		});
		// START_STICKY: the system restarts the service after killing it.
		return START_STICKY;
	}

	/**
	 * Null or unsuccessful responses are ignored. Example: with stored id 7, a reply with id 9
	 * posts a notification and stores 9, while a reply with id 7 posts nothing and stores 7 again.
	 * The returned id is stored even when it is lower than the stored one.
	 */
	private void handleResponse(Response response) {
		if(response != null) {
			if(response.success) {
				try {
					int id = response.data.getInt("id");
					if(id > SessionManager.newInstance(getApplicationContext(), Codes.LOGIN).getInt(Params.LAST_ID)) {
						// notify user
						sendNotification(response.data.getString("title"), response.data.getString("description"));
					}
					// update last id
					SessionManager.newInstance(getApplicationContext(), Codes.LOGIN).addInt(Params.LAST_ID, id);
				}
				catch (Exception e) {
					ErrorLog el = new ErrorLog();
					el.log("NotifService.handleResponse()", e.toString());
				}
			}
		}
	}

	/**
	 * Send notification after getting from server
	 **/
	private void sendNotification(String title, String desc) throws Exception{
		NotificationManager mNotificationManager	= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent resultIntent							= new Intent(getApplicationContext(), WebLaunchActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			resultIntent.putExtra(Params.NOTIFICATIONS, true);
		// Tapping the notification opens WebLaunchActivity in a new, cleared task with the
		// notifications extra set to true.
		PendingIntent pendingIntent	= PendingIntent.getActivity(this.getApplicationContext(), 101, resultIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.mipmap.notification_jo)
			.setContentIntent(pendingIntent)
			.setContentTitle(title)
			.setContentText(desc)
			.setAutoCancel(false);

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(notification);

		// The fixed id 101 means each new notification replaces the previous one instead of
		// stacking.
		mNotificationManager.notify(101, mBuilder.build());
	}


}
