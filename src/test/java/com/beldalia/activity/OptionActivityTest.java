package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.fargment.NearByFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 6: deals or appointments. */
public class OptionActivityTest extends AppTest {

    @Test
    public void listsAppointmentShopsOpensOneAndOpensHomeInEitherMode() throws Exception {
        loginAs("1");
        giveLocation(51.5, -0.15);
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        settle();

        // One row per deal of a shop that takes appointments.
        ListView shops = option.findViewById(R.id.list);
        assertEquals(3, shops.getCount());
        assertEquals("Glow Salon", text(shops.getAdapter().getView(0, null, shops), R.id.shopName));
        assertEquals("Fit Hub Gym", text(shops.getAdapter().getView(2, null, shops), R.id.shopName));
        shops.performItemClick(shops.getAdapter().getView(2, null, shops), 2, 0);
        ShopDetailsActivity details = Robolectric.buildActivity(ShopDetailsActivity.class, nextStarted(option)).setup().get();
        assertEquals("Fit Hub Gym", text(details.getWindow().getDecorView(), R.id.act_shop_details_name));
        assertEquals("8 Camden High Street, London", text(details.getWindow().getDecorView(), R.id.act_shop_details_address));
        details.findViewById(R.id.act_shop_details_book).performClick();
        Intent book = nextStarted(details);
        assertEquals(AppointmentActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("5", book.getStringExtra("dealid"));

        option.findViewById(R.id.act_option_deals).performClick();
        assertEquals("deal", nextStarted(option).getStringExtra("option"));
        option.findViewById(R.id.act_option_appoint).performClick();
        Intent appoint = nextStarted(option);
        assertEquals(HomeActivity.class.getName(), appoint.getComponent().getClassName());
        // In appointment mode Local Deals lists only the appointment shops' deals.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, appoint).setup().get();
        settle();
        ListView local = fragment(home.getSupportFragmentManager(), NearByFragment.class).getView().findViewById(R.id.frag_list_list);
        assertEquals(1 + 3 + 1, local.getCount());
        assertEquals("Fit Hub Gym", text(local.getAdapter().getView(3, null, local), R.id.deal_list_item_shop));
    }
}
