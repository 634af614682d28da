/*
 * Tests the launch screen. It loads preferences from the test server and shows the forced or
 * optional update dialog according to MIN_VER and CURR_VER. It routes a stored member to the
 * option screen, home or login. It must not open a second screen when the user check answers late,
 * and it shows the no network dialog at either step. launch builds the screen and calls settle(),
 * and route reads which screen that launch opened. pass is called with the screen's DELAY or
 * MAX_WAIT where a timer decides the outcome.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launch and route. Doubles as the program's start (see README). */
public class SplashScreenTest extends AppTest {

    @Test
    public void launchLoadsPreferencesAndRoutesToLogin() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // With no stored member, the route to login happens only after DELAY.
        pass(SplashScreen.DELAY);

        SessionManager prefs = SessionManager.newInstance(RuntimeEnvironment.getApplication(), Codes.PREFERENCES);
        // The support contact from the server's preferences is copied into the local preferences.
        assertEquals(server.preferences.optString(Params.SUPPORT_CONTACT), prefs.getString(Params.SUPPORT_CONTACT));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void belowMinVersionOnlyTheForcedUpdateShows() throws Exception {
        // Raising MIN_VER to 2 and CURR_VER to 3 puts this build below the minimum, so the update
        // is forced.
        server.preferences.put(Params.MIN_VER, 2).put(Params.CURR_VER, 3);
        SplashScreen splash = launch();
        assertEquals(splash.getString(R.string.force_update), dialogText(R.id.msg_diag_yn_message));
        // While the forced update shows, preferences are not saved, so SUPPORT_CONTACT is still
        // empty.
        assertEquals("", prefs().getString(Params.SUPPORT_CONTACT));

        latestDialog().findViewById(R.id.msg_diag_yn_right_btn).performClick(); // Quit
        pass(SplashScreen.MAX_WAIT);
        assertTrue(splash.isFinishing());
        // After Quit, no screen opens even once MAX_WAIT has passed.
        assertNull(nextStarted(splash));
    }

    @Test
    public void belowCurrentVersionTheUpdateIsOptional() throws Exception {
        // Raising only CURR_VER makes the update optional, and preferences are still saved.
        server.preferences.put(Params.CURR_VER, 2);
        SplashScreen splash = launch();
        assertEquals(splash.getString(R.string.new_update), dialogText(R.id.msg_diag_yn_message));
        assertEquals(server.preferences.getString(Params.ABOUT_STRING), prefs().getString(Params.ABOUT_STRING));

        latestDialog().findViewById(R.id.msg_diag_yn_right_btn).performClick(); // Ignore
        pass(SplashScreen.DELAY);
        // Ignore goes on to login after the usual DELAY.
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void storedMobileIsCheckedAndRoutesToOptionsHomeOrLogin() throws Exception {
        SessionManager session = loginAs("1");
        // A member allowed appointments goes to the option screen before any timer runs.
        assertEquals(OptionActivity.class.getName(), route());

        server.users.get("1").put("is_appointment_allowed", false);
        // Without appointments the same member goes straight to home.
        assertEquals(HomeActivity.class.getName(), route());

        session.addString(Params.MOBILE, "7700900555"); // unknown to the server
        // A stored mobile the server does not know sends the user to login and clears the stored
        // user id.
        assertEquals(LoginActivity.class.getName(), route());
        assertEquals("", session.getString(Params.USER_ID));
    }

    @Test
    public void aLateUserCheckDoesNotLaunchAgain() throws Exception {
        loginAs("1");
        int maxWait = SplashScreen.MAX_WAIT;
        // MAX_WAIT is a static field, so it is restored in the finally block and other tests keep
        // the real wait.
        SplashScreen.MAX_WAIT = 0; // the server answers after the wait is over
        try {
            SplashScreen splash = launch();
            assertEquals(OptionActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
            // Exactly one screen is started, even though the user check answers after the wait.
            assertNull(nextStarted(splash));
        } finally {
            SplashScreen.MAX_WAIT = maxWait;
        }
    }

    @Test
    public void noNetworkShowsItsDialog() throws Exception {
        server.stop();
        // The first launch fails while loading preferences, since the server is stopped.
        String noNetwork = launch().getString(R.string.no_network); // loading the preferences
        Dialog first = latestDialog();
        assertEquals(noNetwork, dialogText(R.id.msg_diag_ok_message));

        loginAs("1");
        SplashScreen splash = launch(); // checking the stored user
        // A second, separate dialog shows for the failed user check, and no screen opens.
        assertNotSame(first, latestDialog());
        assertEquals(noNetwork, dialogText(R.id.msg_diag_ok_message));
        assertNull(nextStarted(splash));
    }

    private SplashScreen launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        settle();
        return splash;
    }

    /** The activity a launch opens once the stored user is checked, before any timer. */
    private String route() {
        // The class name of the screen that one launch starts.
        return nextStarted(launch()).getComponent().getClassName();
    }

    private static SessionManager prefs() {
        return SessionManager.newInstance(RuntimeEnvironment.getApplication(), Codes.PREFERENCES);
    }
}
