package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldalia.AppTest;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: launch and route. Doubles as the program's start (see README). */
public class SplashScreenTest extends AppTest {

    @Test
    public void launchLoadsPreferencesAndRoutesToLogin() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        pass(SplashScreen.DELAY);

        SessionManager prefs = SessionManager.newInstance(RuntimeEnvironment.getApplication(), Codes.PREFERENCES);
        assertEquals(server.preferences.optString(Params.SUPPORT_CONTACT), prefs.getString(Params.SUPPORT_CONTACT));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
