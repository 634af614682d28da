/*
 * Checks My Orders, opened from the drawer, with its two tabs: fixed deals and booked
 * appointments. The fake server is given fixed deals, bookings and one past appointment date. The
 * test then reads the listed rows, cancels an upcoming appointment, and opens the screen again in
 * the same activity. A second test removes the user while home is open and expects the next
 * request to log out.
 */
package com.beldalia.fargment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.activity.LoginActivity;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashSet;

/** My Orders, from the drawer's My Deals. */
public class MyOrdersTest extends AppTest {

    /**
     * Builds home with no intent extras and settles it before the drawer is used.
     */
    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    private void openMyDeals(HomeActivity home) {
        home.findViewById(R.id.drawer_mydeals).performClick();
        settle();
    }

    private void booked(int trans) throws Exception {
        // Each booking belongs to user 1, with booked_on in yyyy-MM-dd form.
        server.bookings.add(new JSONObject().put("AppointmentTransID", trans).put("user_id", "1").put("booked_on", "2026-01-05"));
    }

    @Test
    public void dealsAndAppointmentsTabs() throws Exception {
        loginAs("1");
        server.fixedDeals.put("1", new LinkedHashSet<>(Arrays.asList("1", "7")));
        booked(101);
        booked(106);
        booked(104);
        server.appointments.get(2).put("date", LocalDate.now().minusDays(1).toString()); // 106's day is past
        HomeActivity home = home();
        openMyDeals(home);

        assertEquals("My Orders", text(home.findViewById(R.id.toolbar), R.id.toolbar_title));
        MyDealsFragment deals = fragment(home.getSupportFragmentManager(), MyDealsFragment.class);
        // The deals list lives in MyDealsFragment's child fragment manager, so it is looked up
        // there and not on the activity.
        assertNotNull(fragment(deals.getChildFragmentManager(), ListFragment.class)); // its list is its own child
        assertEquals(Arrays.asList("20% off dinner", "Summer sale"), rows(home.findViewById(R.id.frag_list_list), R.id.deal_list_item_discount));
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.frag_order_tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        settle();
        ListView appointments = home.findViewById(R.id.mytimeViews);
        // Rows follow the order the bookings were added: 101, then 106 (past, so Completed), then
        // 104.
        assertEquals(Arrays.asList("Glow Salon", "Fit Hub Gym", "Glow Salon"), rows(appointments, R.id.shop_name));
        assertEquals(Arrays.asList("Upcoming", "Completed", "Upcoming"), rows(appointments, R.id.upcoming));
        // booked_on is shown as weekday, day, short month and year.
        assertEquals("Booked On : Mon, 05 Jan 2026", rows(appointments, R.id.date).get(0));
        View second = appointments.getAdapter().getView(1, null, appointments);
        // A completed appointment has no cancel button.
        assertEquals(View.GONE, second.findViewById(R.id.cancel).getVisibility());

        // The left button confirms the cancel. The booking is then removed on the server, and the
        // list is redrawn without it.
        appointments.getAdapter().getView(0, null, appointments).findViewById(R.id.cancel).performClick();
        latestDialog().findViewById(R.id.msg_diag_yn_left_btn).performClick();
        settle();
        assertEquals("Appointment is Cancelled.", dialogText(R.id.msg_diag_ok_message));
        assertEquals(2, server.bookings.size());
        assertEquals(Arrays.asList("Fit Hub Gym", "Glow Salon"), rows(appointments, R.id.shop_name));
        // The second row, built for the completed one, now shows the upcoming one that followed it.
        second = appointments.getAdapter().getView(1, second, appointments);
        assertEquals("Upcoming", text(second, R.id.upcoming));
        assertEquals(View.VISIBLE, second.findViewById(R.id.cancel).getVisibility());

        home.findViewById(R.id.drawer_home).performClick();
        settle();
        // Both lists load again from the server, and the cancelled booking stays gone.
        openMyDeals(home); // shown again in the same home, with both tabs
        assertEquals(Arrays.asList("20% off dinner", "Summer sale"), rows(home.findViewById(R.id.frag_list_list), R.id.deal_list_item_discount));
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.frag_order_tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        settle();
        assertEquals(Arrays.asList("Fit Hub Gym", "Glow Salon"), rows(home.findViewById(R.id.mytimeViews), R.id.shop_name));
    }

    @Test
    public void endedSessionLogsOut() throws Exception {
        SessionManager session = loginAs("1");
        HomeActivity home = home();
        server.users.remove("1"); // the account ends while home is open
        openMyDeals(home);

        // Opening My Deals after the user is removed logs out: login is started, home finishes,
        // and the saved user id is emptied.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", session.getString(Params.USER_ID));
    }
}
