/*
 * Tests the settings screen for member 1 across two visits. The first visit turns notifications
 * on, picks the local launch tab and low image quality, and saves. The second visit turns
 * notifications off and saves. Each save is checked on the test server, in the session and in the
 * alarm manager. An alarm aimed at NotificationReceiver is scheduled only while notifications are
 * on.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.CompoundButton;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;
import com.beldalia.service.NotificationReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Settings. */
public class SettingActivityTest extends AppTest {

    @Test
    public void settingsAreSyncedAndTheBackgroundCheckFollows() throws Exception {
        SessionManager session = loginAs("1");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.act_setting_notifications).performClick(); // on
        settings.findViewById(R.id.act_setting_tab_local).performClick();
        settings.findViewById(R.id.act_setting_quality_low).performClick();
        settings.findViewById(R.id.act_setting_save).performClick();
        settle();

        // The server keeps each member's settings as a JSON string keyed by member id.
        JSONObject stored = new JSONObject(server.settings.get("1"));
        assertTrue(stored.getBoolean(Params.NOTIFICATIONS));
        // The local tab is stored as 2 and low quality as 0, and the session keeps the same tab.
        assertEquals(2, stored.getInt(Params.LAUNCH_TAB));
        assertEquals(0, stored.getInt(Params.IMAGE_QUALITY));
        assertEquals(2, session.getInt(Params.LAUNCH_TAB));
        assertTrue(settings.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        // Saving with notifications on schedules exactly one alarm, and its intent targets
        // NotificationReceiver.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // A fresh screen loads the saved state, so the switch starts checked.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CompoundButton notifications = (CompoundButton) settings.findViewById(R.id.act_setting_notifications);
        assertTrue(notifications.isChecked());
        notifications.performClick(); // off
        settings.findViewById(R.id.act_setting_save).performClick();
        settle();
        assertEquals(false, new JSONObject(server.settings.get("1")).getBoolean(Params.NOTIFICATIONS));
        // Turning notifications off keeps the launch tab saved before.
        assertEquals(2, new JSONObject(server.settings.get("1")).getInt(Params.LAUNCH_TAB));
        // The same alarm shadow now holds no alarms, so saving with notifications off removes the
        // alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
