/*
 * Drives the background notification check from start to end under Robolectric. The AlarmManager's
 * scheduled PendingIntent is sent by hand, the service it starts is run as NotifService, and the
 * posted notifications are read back from the shadow NotificationManager. The first test follows a
 * tapped notification through WebLaunchActivity and SplashScreen into HomeActivity, then checks
 * the list rows and what a row click does. The second checks that a check posts only items newer
 * than the stored last id, and that turning notifications off ends the alarm.
 */
package com.beldalia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.activity.SplashScreen;
import com.beldalia.activity.WebLaunchActivity;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

/** The background notification check and the notifications list. */
public class NotificationsTest extends AppTest {

    /**
     * The shadows wrap the same system services the app looks up, so alarms it schedules and
     * notifications it posts show up here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager posted = shadowOf(notifications);

    /** Fires the alarm and returns the service the receiver started, or null. */
    private Intent fireAlarm() throws Exception {
        // Sending the scheduled PendingIntent stands in for the alarm going off. If nothing is
        // scheduled, peekNextScheduledAlarm gives null and this line throws.
        alarms.peekNextScheduledAlarm().operation.send();
        settle();
        // getNextStartedService removes the intent it returns, so each call sees only the next
        // started service. It gives null when the receiver started nothing.
        return shadowOf(app).getNextStartedService();
    }

    private void runCheck(Intent service) {
        // Each call builds a fresh service instance, so the same intent can be run again for a
        // repeat check.
        Robolectric.buildService(NotifService.class, service).create().startCommand(0, 1);
        settle();
    }

    @Test
    public void alarmChecksPostsAndTheListRunsActions() throws Exception {
        loginAs("2");
        server.settings.put("2", "{\"notifications\":true,\"news_letter\":false,\"launch_tab\":1,\"image_quality\":1}");
        // Nothing else in this test schedules an alarm, so fireAlarm relies on this HomeActivity
        // setup, done with notifications on, to leave one scheduled.
        Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        Intent service = fireAlarm();
        assertEquals(NotifService.class.getName(), service.getComponent().getClassName());
        runCheck(service);
        List<Notification> shown = posted.getAllNotifications();
        // One notification is posted, for "Summer sale", though the list below holds three items.
        assertEquals(1, shown.size());
        assertEquals("Summer sale", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Up to 60% off at Style Street.", shadowOf(shown.get(0)).getContentText().toString());

        // a tap opens the list through the launch screens
        WebLaunchActivity web = Robolectric.buildActivity(WebLaunchActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent()).setup().get();
        // Each launch screen is started from the intent the previous one launched, which replays
        // the tap's path.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, nextStarted(web)).setup().get();
        // The splash screen starts the next activity only after SplashScreen.DELAY, so the clock
        // is advanced that far first.
        pass(SplashScreen.DELAY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStarted(splash)).setup().get();
        settle();
        ListView list = home.findViewById(R.id.frag_list_list);
        assertEquals(Arrays.asList("Summer sale", "New at Glow Salon", "Welcome"), rows(list, R.id.notification_list_item_title));
        // Row 1 is "New at Glow Salon", and clicking it runs its action, which opens the screen
        // titled Glow Salon.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        settle();
        assertEquals("Glow Salon", text(home.findViewById(R.id.toolbar), R.id.toolbar_title));
    }

    @Test
    public void onlyANewerIdIsPostedAndOffStopsTheAlarm() throws Exception {
        SessionManager session = loginAs("2");
        session.addBoolean(Params.NOTIFICATIONS, true);
        new NSManager(app).startService();
        Intent service = fireAlarm();
        runCheck(service);
        // After one check the stored last id is 3. The item added below has id 4, which is above
        // it, so it is the one posted.
        assertEquals(3, session.getInt(Params.LAST_ID));
        // This clears the shadow's list, so the next assertion sees only what the repeat check
        // posts.
        notifications.cancelAll();
        runCheck(service);
        assertTrue(posted.getAllNotifications().isEmpty());
        server.notifications.add(new JSONObject().put("id", 4).put("title", "Autumn offers").put("text", "New deals.")
                .put("action", "shop").put("action_id", "1").put("image_url", ""));
        runCheck(service);
        assertEquals("Autumn offers", shadowOf(posted.getAllNotifications().get(0)).getContentTitle().toString());

        // An alarm is still scheduled here, so fireAlarm can send it. With the preference off, the
        // receiver starts no service and the alarm is removed.
        session.addBoolean(Params.NOTIFICATIONS, false);
        assertNull(fireAlarm());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
