/*
 * Checks the home drawer and the help screen for logged-in user 2, after SplashScreen has fetched
 * and stored the server's preferences. Each drawer entry is clicked, and the test checks either
 * the fragment that replaces the one in home_frame_layout or the activity intent it starts. Logout
 * is tried twice, first answered No and then Yes. Because the test host draws no frames, the
 * drawer's slide is moved to its end by hand through slide().
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;
import com.beldalia.fargment.HomeFragment;
import com.beldalia.fargment.MyOrders;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The drawer, and help. */
public class DrawerTest extends AppTest {

    @Test
    public void drawerOpensEachPlaceAndLogsOut() throws Exception {
        HomeActivity home = home();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // The toggle only starts the slide; slide() brings the drawer to rest before isDrawerOpen
        // can report it open.
        home.findViewById(R.id.drawerToggle).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The name comes from the seeded user 2 that home() logs in.
        assertEquals("Ben Carter", text(drawer, R.id.drawer_user_name));

        assertEquals(ProfileActivity.class.getName(), open(home, R.id.drawer_user_photo).getComponent().getClassName());
        // The photo click also closes the drawer, which the next line checks once the slide has
        // finished.
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        open(home, R.id.drawer_mydeals);
        assertEquals(MyOrders.class, shown(home));
        // The toolbar title is found under the drawer layout, so this text lookup searches the
        // whole screen.
        assertEquals("My Orders", text(drawer, R.id.toolbar_title));
        open(home, R.id.drawer_home);
        assertEquals(HomeFragment.class, shown(home));
        assertEquals(SettingActivity.class.getName(), open(home, R.id.drawer_settings).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), open(home, R.id.drawer_help).getComponent().getClassName());
        // The invite entry starts a chooser whose EXTRA_INTENT holds the share intent; its text
        // must equal the INVITE_MSG that splash stored.
        Intent invite = open(home, R.id.drawer_invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.preferences.getString(Params.INVITE_MSG), invite.getStringExtra(Intent.EXTRA_TEXT));

        open(home, R.id.drawer_logout);
        assertEquals("Do you want to logout?", dialogText(R.id.msg_diag_yn_message));
        // The right button means No here, so no activity starts and user 2's session stays stored.
        latestDialog().findViewById(R.id.msg_diag_yn_right_btn).performClick(); // No
        assertNull(nextStarted(home));
        assertEquals("2", SessionManager.newInstance(home, Codes.LOGIN).getString(Params.USER_ID));

        open(home, R.id.drawer_logout);
        latestDialog().findViewById(R.id.msg_diag_yn_left_btn).performClick(); // Yes
        // Yes empties the stored USER_ID (getString then returns ""), starts LoginActivity and
        // finishes home.
        assertEquals("", SessionManager.newInstance(home, Codes.LOGIN).getString(Params.USER_ID));
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void helpShowsAboutAndSupportFromPreferences() throws Exception {
        HomeActivity home = home();
        // Builds HelpActivity from the exact intent the drawer started, so any extras it carries
        // are kept.
        Activity help = Robolectric.buildActivity(HelpActivity.class, open(home, R.id.drawer_help)).setup().get();
        assertEquals(server.preferences.getString(Params.ABOUT_STRING), text(help, R.id.act_help_about));
        assertEquals(server.preferences.getString(Params.SUPPORT_CONTACT), text(help, R.id.act_help_support));
    }

    /** Home for Ben after a first launch has stored the preferences. */
    private HomeActivity home() throws Exception {
        // SplashScreen is run only so that it fetches and stores the preferences; the activity it
        // starts is ignored.
        Robolectric.buildActivity(SplashScreen.class).setup();
        settle();
        loginAs("2");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    /** Clicks a drawer entry and returns the activity it started, if any. */
    private Intent open(HomeActivity home, int entry) {
        home.findViewById(entry).performClick();
        settle();
        return nextStarted(home);
    }

    /** The host draws no frames: lets the drawer's slide run to its end. */
    private void slide(DrawerLayout drawer) {
        // pass(1000) moves the main looper's clock on by a second and runs what became due.
        pass(1000);
        // computeScroll, which drawing a frame would call, moves the drawer to where its slide
        // should be at the new clock time.
        drawer.computeScroll();
        settle();
    }

    private static Class<?> shown(HomeActivity home) {
        // Returns the class of the fragment now in home_frame_layout; if none is there, getClass()
        // on null throws.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_frame_layout).getClass();
    }
}
