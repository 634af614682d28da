/*
 * Drives AppointmentActivity against the stub API server that AppTest starts for each test. Each
 * test logs in as seeded user 1 and reaches the screen from a deal page, from ShopDetailsActivity
 * or directly by intent. It then reads each date's page from the ViewPager, books or cancels
 * through the time grid and the yes/no dialog, and checks both the views and the server's
 * appointments and bookings. After each click that sends a request, settle() is needed, because
 * requests run on AppTest's single-thread executor and their answers arrive through the main
 * looper.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Codes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Booking an appointment, from a deal's appointment button or from ShopDetailsActivity. */
public class AppointmentTest extends AppTest {

    /** The page of the date at that tab. */
    private static View day(AppointmentActivity act, int position) {
        ViewPager pager = act.findViewById(R.id.act_appointment_pager);
        // instantiateItem hands back the adapter's fragment for that position, so a date's page
        // can be read without selecting its tab.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static List<String> tabs(AppointmentActivity act) {
        // The tab layout's first child is taken as the strip with one child per tab, and each
        // child is cast to TextView, so a tab holding anything other than a plain text view would
        // throw here.
        ViewGroup strip = (ViewGroup) ((ViewGroup) act.findViewById(R.id.act_appointment_tab)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Chooses the slot at that position of the date's grid and confirms it. */
    private void book(View day, int slot) {
        // The order matters: the grid item is chosen first, then make opens the confirm dialog,
        // and only then can latestDialog() find its yes button; settle() waits for the booking
        // request and its answer.
        shadowOf((GridView) day.findViewById(R.id.timeViews)).performItemClick(slot);
        day.findViewById(R.id.make).performClick();
        latestDialog().findViewById(R.id.msg_diag_yn_yes_btn).performClick();
        settle();
    }

    /** The stub's slot with that AppointmentTransID. */
    private JSONObject slot(int trans) throws Exception {
        // Every date's schedule is searched, and the live JSONObject is returned, so put() on it
        // changes what the server answers from then on; an unknown id fails the test instead of
        // returning null.
        for (JSONObject a : server.appointments) {
            JSONArray schedule = a.getJSONArray("schedule");
            for (int i = 0; i < schedule.length(); i++) {
                if (schedule.getJSONObject(i).getInt("AppointmentTransID") == trans) return schedule.getJSONObject(i);
            }
        }
        throw new AssertionError("no slot " + trans);
    }

    @Test
    public void recreatedScreenShowsTheSlotsAgain() throws Exception {
        loginAs("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppointmentActivity.class).putExtra("dealid", "3").putExtra("dealname", "Glow Salon");
        // The extras dealid and dealname open the screen directly, without going through home.
        ActivityController<AppointmentActivity> controller = Robolectric.buildActivity(AppointmentActivity.class, intent).setup();
        settle();
        // recreate() destroys the activity and builds a new instance as a configuration change
        // does, so a second settle() is needed for any requests the new instance sends.
        controller.recreate(); // a rotation
        settle();
        // Three rows, the same count as before the recreate, shows that no time slot was lost or
        // listed twice.
        assertEquals(3, rows((GridView) day(controller.get(), 0).findViewById(R.id.timeViews), R.id.time).size());
    }

    @Test
    public void bookAndCancelFromADeal() throws Exception {
        loginAs("1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // Opens deal 5 in home; the next line expects its shop's deal pages to be shown, including
        // one named "Haircut 30% off".
        home.takeAction(Codes.DEAL, "5", "");
        settle();
        dealPage(home, "Haircut 30% off").findViewById(R.id.appoint).performClick();
        // The appoint button only records an intent under Robolectric, so the activity is built
        // from the intent taken with nextStarted.
        AppointmentActivity act = Robolectric.buildActivity(AppointmentActivity.class, nextStarted(home)).setup().get();
        settle();

        assertEquals("Glow Salon", text(act.findViewById(android.R.id.content), R.id.act_appointment_title));
        String date = server.appointments.get(0).getString("date");
        // One tab for each entry of the server's appointments, titled by its date and kept in the
        // server's order.
        assertEquals(Arrays.asList(date, server.appointments.get(1).getString("date")), tabs(act));
        View day = day(act, 0);
        // Each cell shows the time, a newline, then how many places are left; the other test makes
        // slot 101 full by setting its BookingCount to 2, and there 10:00 is refused.
        assertEquals(Arrays.asList("10:00\n2 left", "11:00\n1 left", "12:00\n0 left"), rows((GridView) day.findViewById(R.id.timeViews), R.id.time));
        // The page's view made again (detached and attached) lists each time once.
        ViewPager pager = act.findViewById(R.id.act_appointment_pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // Detaching and reattaching with commitNow tears down the page's view and builds it again
        // at once; the next assertion expects 3 rows, not 6, so the list is not filled twice.
        act.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        act.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        settle();
        day = page.getView();
        assertEquals(3, rows((GridView) day.findViewById(R.id.timeViews), R.id.time).size());
        day.findViewById(R.id.make).performClick();
        // With no time selected, make shows this toast, and the test goes on without a booking.
        assertEquals("Please Select Available Appointment Time.", ShadowToast.getTextOfLatestToast());

        book(day, 0);
        assertEquals("Appointment is Booked", dialogText(R.id.msg_diag_ok_message));
        // Booking the 10:00 slot raises the BookingCount of slot 101 on the server to 1.
        assertEquals(1, slot(101).getInt("BookingCount"));
        ListView mine = day.findViewById(R.id.mytimeViews);
        // getView with a null convertView builds a fresh row, so the row reflects the adapter's
        // current data.
        View booking = mine.getAdapter().getView(0, null, mine);
        assertEquals(date, text(booking, R.id.date));
        assertTrue(text(booking, R.id.timeview11).endsWith("\n10:00"));

        booking.findViewById(R.id.cancel).performClick();
        // In this dialog the left button confirms the cancellation.
        latestDialog().findViewById(R.id.msg_diag_yn_left_btn).performClick();
        settle();
        assertEquals("Appointment is Cancelled", dialogText(R.id.msg_diag_ok_message));
        assertTrue(server.bookings.isEmpty());
        // The page is fetched again so the rows reflect the reload after the cancel, with 10:00
        // back at 2 left.
        day = day(act, 0);
        assertEquals("10:00\n2 left", rows((GridView) day.findViewById(R.id.timeViews), R.id.time).get(0));
        mine = day.findViewById(R.id.mytimeViews);
        // After the only booking is cancelled, the list still has a row 0, but its main part is
        // hidden.
        assertEquals(View.GONE, mine.getAdapter().getView(0, null, mine).findViewById(R.id.main).getVisibility());
    }

    @Test
    public void fullSlotRefusedFromShopDetails() throws Exception {
        loginAs("1");
        // The count is changed before the screen loads, so the first page already shows 10:00 as
        // full.
        slot(101).put("BookingCount", 2); // the first date's first time is full
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        settle();
        ListView shops = option.findViewById(R.id.list);
        // Clicks the first shop's row, which starts ShopDetailsActivity; that intent is built
        // next.
        shops.performItemClick(shops.getAdapter().getView(0, null, shops), 0, 0);
        ShopDetailsActivity details = Robolectric.buildActivity(ShopDetailsActivity.class, nextStarted(option)).setup().get();
        assertEquals("Glow Salon", text(details.findViewById(android.R.id.content), R.id.act_shop_details_name));
        details.findViewById(R.id.act_shop_details_book).performClick();
        AppointmentActivity act = Robolectric.buildActivity(AppointmentActivity.class, nextStarted(details)).setup().get();
        settle();

        View day = day(act, 0);
        shadowOf((GridView) day.findViewById(R.id.timeViews)).performItemClick(0);
        day.findViewById(R.id.make).performClick();
        // Choosing the full slot and pressing make gives the same toast as choosing nothing, so a
        // full slot counts as not selectable.
        assertEquals("Please Select Available Appointment Time.", ShadowToast.getTextOfLatestToast());
        // Slot 1 is 11:00, whose AppointmentTransID is 102.
        book(day, 1);
        assertEquals("Appointment is Booked", dialogText(R.id.msg_diag_ok_message));
        assertEquals(2, slot(102).getInt("BookingCount"));
        // Reached from shop details, the cells show only the times, without the "left" counts seen
        // when coming from a deal.
        assertEquals(Arrays.asList("10:00", "11:00", "12:00"), rows((GridView) day.findViewById(R.id.timeViews), R.id.time));

        // The count changes after the second page was shown, so the page still offers the slot and
        // only the server refuses it.
        slot(104).put("BookingCount", 2); // the other date's first time fills after it was shown
        book(day(act, 1), 0);
        assertEquals("Appointments not found", dialogText(R.id.msg_diag_ok_message));
        // The refused booking adds nothing, so only the 11:00 booking remains.
        assertEquals(1, server.bookings.size());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // The "Loading..." dialog must be dismissed even when the booking fails.
            assertFalse(shown instanceof ProgressDialog && shown.isShowing()); // "Loading..." is gone
        }
    }
}
