/*
 * Opens a shop from a search result and checks its deal pages, then the messages for an unknown
 * shop and for a stopped server. The shop fragment holds a ViewPager with one page per deal,
 * starting on the deal that was tapped. Each page's view is read through the pager adapter's
 * getItem. The share text is the share message saved in preferences, followed by a link naming the
 * shop and deal.
 */
package com.beldalia.fargment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.junit.Test;

/** A shop and its deals. */
public class ShopTest extends AppTest {

    @Test
    public void dealRowOpensItsShopWithAPagePerDeal() throws Exception {
        loginAs("1");
        HomeActivity home = startHome("deal");
        // The saved share message is the prefix the share text below must start with.
        SessionManager.newInstance(home, Codes.PREFERENCES).addString(Params.SHARE_MSG, "Look:");
        HomeActivity.mSearchView.setQuery("spice", true);
        settle();
        ListView found = fragment(home.getSupportFragmentManager(), SearchFragment.class).getView().findViewById(R.id.frag_deal_list_list);
        // Row 1 of the search result is lunch, so the shop opens on page 1 rather than page 0.
        found.performItemClick(found.getAdapter().getView(1, null, found), 1, 0);
        settle();

        assertEquals("Spice Garden", text(home.findViewById(R.id.toolbar), R.id.toolbar_title));
        ViewPager deals = viewOf(fragment(home.getSupportFragmentManager(), ShopFragment.class).getView(), ViewPager.class);
        assertEquals(2, deals.getAdapter().getCount());
        assertEquals(1, deals.getCurrentItem());
        View lunch = ((FragmentStatePagerAdapter) deals.getAdapter()).getItem(1).getView();
        assertEquals("Lunch for two", text(lunch, R.id.frag_deal_name));
        // A discount range shows both ends, while dinner's single discount shows as Flat.
        assertEquals("10% - 30% Off", text(lunch, R.id.frag_deal_discount));

        View dinner = ((FragmentStatePagerAdapter) deals.getAdapter()).getItem(0).getView();
        assertEquals("Flat 20% Off", text(dinner, R.id.frag_deal_discount));
        assertEquals("12 Brick Lane, London", text(dinner, R.id.frag_deal_shop_address));
        LinearLayout atts = dinner.findViewById(R.id.frag_deal_attributes);
        assertEquals(2, atts.getChildCount());
        assertEquals("Dine in only", text(atts.getChildAt(1), R.id.summery_item_desc));
        // Banners: one dot each; a tap shows the full image.
        assertEquals(2, ((LinearLayout) dinner.findViewById(R.id.frag_deal_slider_dots)).getChildCount());
        ViewPager banners = viewOf(dinner, ViewPager.class);
        ((FragmentStatePagerAdapter) banners.getAdapter()).getItem(0).getView().findViewById(R.id.frag_banner_slide_image).performClick();
        assertNotNull(latestDialog().findViewById(R.id.photo));
        latestDialog().findViewById(R.id.close).performClick();

        assertEquals("02079460002", text(dinner, R.id.frag_deal_phone2));
        // The first phone number asks before calling; Yes starts an intent whose data is a tel:
        // URI of that number.
        dinner.findViewById(R.id.frag_deal_phone1).performClick();
        assertEquals("Call 02079460001", text(latestDialog().getWindow().getDecorView(), R.id.msg_diag_yn_message));
        latestDialog().findViewById(R.id.msg_diag_yn_left_btn).performClick();
        assertEquals("tel:02079460001", nextStarted(home).getDataString());

        dinner.findViewById(R.id.frag_deal_share_button).performClick();
        // Sharing starts a chooser, and the actual share intent is its EXTRA_INTENT.
        Intent share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look: http://beldalia.com/share?shop=1&deal=1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unknownOrUnreachableShopShowsAMessage() throws Exception {
        loginAs("1");
        HomeActivity home = startHome("deal");
        // Shop 99 does not exist on the server, so its not-found message is shown.
        home.takeAction(Codes.SHOP, "99", "");
        settle();
        assertEquals("Shop data not found", text(latestDialog().getWindow().getDecorView(), R.id.msg_diag_ok_message));

        home.onBackPressed();
        server.stop();
        // With the server stopped, opening a deal shows no_network instead.
        home.takeAction(Codes.DEAL, "1", "");
        settle();
        assertEquals(home.getString(R.string.no_network), text(latestDialog().getWindow().getDecorView(), R.id.msg_diag_ok_message));
    }
}
