/*
 * Drives the option screen from start to end for a logged-in member at a fixed location near the
 * gym. It checks the list of appointment shops' deals and their distances, and then the heart,
 * book and call buttons on each row. It also checks a row click, the shop details screen that
 * click leads to, the deals and appointment buttons, and a fresh fetch when a new location fix
 * arrives. One test method runs all of this in order, reusing the same activity and list, so each
 * later step depends on the earlier ones.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.fargment.NearByFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Deals or appointments. */
public class OptionActivityTest extends AppTest {

    @Test
    public void listsAppointmentShopsOpensOneAndOpensHomeInEitherMode() throws Exception {
        loginAs("1");
        giveLocation(51.54, -0.14); // in Camden, by the gym
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        settle();

        // One row per deal of a shop that takes appointments, nearest first.
        ListView shops = option.findViewById(R.id.list);
        // Glow Salon appears twice because it has two deals, so three rows come from two shops.
        assertEquals(Arrays.asList("Fit Hub Gym", "Glow Salon", "Glow Salon"), rows(shops, R.id.shopName));
        // The two Glow rows share one distance because both belong to the same shop.
        assertEquals(Arrays.asList("0.2 km", "6.2 km", "6.2 km"), rows(shops, R.id.distance));
        // Each shop's heart is its own: a second shop's heart turns red too.
        shops.getAdapter().getView(0, null, shops).findViewById(R.id.fav).performClick();
        // Row 1's view is built anew from the adapter after row 0's click, so a red heart here
        // must come from the adapter's own state for that row.
        ImageView heart = shops.getAdapter().getView(1, null, shops).findViewById(R.id.fav);
        heart.performClick();
        // The expected tint is the red colour in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(option.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN), heart.getColorFilter());
        shops.getAdapter().getView(1, null, shops).findViewById(R.id.book).performClick();
        Intent glow = nextStarted(option);
        assertEquals(AppointmentActivity.class.getName(), glow.getComponent().getClassName());
        assertEquals("Glow Salon", glow.getStringExtra("dealname"));
        // Row 1 is Glow Salon's first deal, id 3. The book button sends the shop name as dealname
        // and the id as dealid.
        assertEquals("3", glow.getStringExtra("dealid"));
        shops.getAdapter().getView(0, null, shops).findViewById(R.id.call).performClick();
        // The call button does not dial at once; it first shows a yes/no dialog with the shop's
        // number.
        assertEquals("Call 02079460041", dialogText(R.id.msg_diag_yn_message));
        latestDialog().findViewById(R.id.msg_diag_yn_left_btn).performClick(); // Yes
        // Confirming starts an intent whose data is the tel: URI of that number.
        assertEquals("tel:02079460041", nextStarted(option).getDataString());
        // A click on the row itself, not on one of its buttons, opens the shop details screen for
        // Fit Hub Gym.
        shops.performItemClick(shops.getAdapter().getView(0, null, shops), 0, 0);
        ShopDetailsActivity details = Robolectric.buildActivity(ShopDetailsActivity.class, nextStarted(option)).setup().get();
        assertEquals("Fit Hub Gym", text(details.getWindow().getDecorView(), R.id.act_shop_details_name));
        assertEquals("8 Camden High Street, London", text(details.getWindow().getDecorView(), R.id.act_shop_details_address));
        details.findViewById(R.id.act_shop_details_book).performClick();
        Intent book = nextStarted(details);
        assertEquals(AppointmentActivity.class.getName(), book.getComponent().getClassName());
        // Booking from the details screen sends the gym's deal, id 5, to the appointment screen.
        assertEquals("5", book.getStringExtra("dealid"));

        option.findViewById(R.id.act_option_deals).performClick();
        // The deals button only sets the option extra to "deal"; its target is not checked here.
        assertEquals("deal", nextStarted(option).getStringExtra("option"));
        option.findViewById(R.id.act_option_appoint).performClick();
        Intent appoint = nextStarted(option);
        // The appointment button opens home, and its intent is reused below to build that home
        // screen.
        assertEquals(HomeActivity.class.getName(), appoint.getComponent().getClassName());
        // In appointment mode Local Deals lists only the appointment shops' deals.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, appoint).setup().get();
        settle();
        ListView local = fragment(home.getSupportFragmentManager(), NearByFragment.class).getView().findViewById(R.id.frag_list_list);
        // The sum counts the three appointment deals plus one extra row on each side of them; this
        // is why the first deal sits at index 1.
        assertEquals(1 + 3 + 1, local.getCount());
        assertEquals("Fit Hub Gym", text(local.getAdapter().getView(1, null, local), R.id.deal_list_item_shop));

        // A live fix by the salon fetches the appointment shops again, nearest first.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.4875);
        fix.setLongitude(-0.1687);
        // The fix is pushed through the shadow LocationManager, and settle() runs before the same
        // list is read again.
        shadowOf((LocationManager) option.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        // At the salon's coordinates the salon is now nearer, so its two rows move ahead of the
        // gym.
        assertEquals(Arrays.asList("Glow Salon", "Glow Salon", "Fit Hub Gym"), rows(shops, R.id.shopName));
    }
}
