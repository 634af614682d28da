/*
 * Exercises the home screen's three tabs (My Favourites, Popular Deals and Local Deals) against
 * the fake API server, with a logged-in user and, where distance matters, a given location. Tab
 * order is read from the tab strip, the open tab from the ViewPager, and rows from each list's
 * adapter. In the tab lists, a slider row sits at position 0 and a footer row at the end. The
 * tests also cover the launch tab saved in the user's settings, paging of Local Deals, recreation
 * of the activity, and a stopped server or a removed user.
 */
package com.beldalia.fargment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.activity.LoginActivity;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.stub.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home tabs (and a "webview" slide opening its page). */
public class HomeTabsTest extends AppTest {

    @Test
    public void tabsShowFavouritesPopularAndLocalDealsAndASlideOpensItsPage() throws Exception {
        loginAs("1");
        // With no ratings, this shop's row hides its stars, which the row-reuse check below
        // depends on.
        server.shops.get("5").put("ratings", new JSONArray()); // Fit Hub Gym: unrated, its only deal
        giveLocation(51.54, -0.14);
        HomeActivity home = startHome("deal");

        // Child 0 of the TabLayout is its strip, whose children are the tabs in order; children 1
        // and 2 are clicked below to switch tabs.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.frag_home_tab_layout)).getChildAt(0);
        assertEquals("My Favorites", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.frag_home_pager)).getCurrentItem()); // login's settings
        // My Favourites: its slider, and the empty box while nothing is a favourite.
        View fav = fragment(home.getSupportFragmentManager(), FavFragment.class).getView();
        assertEquals(2, slides(((ListView) fav.findViewById(R.id.frag_list_list)).getAdapter().getView(0, null, null)));
        assertEquals(View.VISIBLE, fav.findViewById(R.id.frag_fav_lonely_box).getVisibility());

        // Local Deals: its slider and the deals nearest first.
        strip.getChildAt(2).performClick();
        settle();
        ListView local = fragment(home.getSupportFragmentManager(), NearByFragment.class).getView().findViewById(R.id.frag_list_list);
        assertEquals(3, slides(local.getAdapter().getView(0, null, local)));
        // The count is the slider row, eight deals and the footer.
        assertEquals(1 + 8 + 1, local.getCount());
        assertEquals("Fit Hub Gym", text(local.getAdapter().getView(1, null, local), R.id.deal_list_item_shop));
        assertEquals("Glow Salon", text(local.getAdapter().getView(8, null, local), R.id.deal_list_item_shop));
        // Fit Hub Gym's row, reused for a rated shop, shows the stars again.
        View reused = local.getAdapter().getView(1, null, local);
        // Passing the unrated shop's row back as convertView checks that the adapter sets star
        // visibility on every bind, not only when it inflates a row. The +1 skips the slider row.
        reused = local.getAdapter().getView(1 + rows(local, R.id.deal_list_item_shop).indexOf("Spice Garden"), reused, local);
        assertEquals("Spice Garden", text(reused, R.id.deal_list_item_shop));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.deal_list_item_star1).getVisibility());

        // Popular Deals: one row per slider (the expired deal's slide left out), "more" gives the full list.
        strip.getChildAt(1).performClick();
        settle();
        View hot = fragment(home.getSupportFragmentManager(), HotDealFragment.class).getView();
        LinearLayout rows = hot.findViewById(R.id.frag_hot_deals_linear_list);
        assertEquals(2, rows.getChildCount());
        assertEquals(2, slides(rows.getChildAt(0)));
        // More opens the full list inside the same fragment and renames the toolbar. Back hides
        // that list and restores the app title instead of leaving the tab.
        rows.getChildAt(1).findViewById(R.id.slider_list_item_more).performClick();
        ListView full = hot.findViewById(R.id.frag_hot_deals_list);
        assertEquals(3, full.getCount());
        assertEquals("Hot Sliders", title(home));
        home.onBackPressed();
        assertEquals(View.GONE, full.getVisibility());
        assertEquals("Jo App", title(home));

        rows.getChildAt(1).findViewById(R.id.slider_list_item_more).performClick();
        // Item 2 of the full list is the webview slide. Tapping it opens a WebFragment, titled
        // with the slide's title, that loads the slide's address.
        View web = full.getAdapter().getView(2, null, full);
        assertEquals("How it works", text(web, R.id.slide_item_title));
        web.performClick();
        settle();
        WebFragment page = fragment(home.getSupportFragmentManager(), WebFragment.class);
        assertEquals("How it works", title(home));
        assertEquals("https://example.com/help", shadowOf((WebView) page.getView()).getLastLoadedUrl());
    }

    @Test
    public void opensOnSavedLaunchTabAndLocalDealsPageToTheEnd() throws Exception {
        loginAs("1");
        // launch_tab 2 makes home open on Local Deals instead of the tab used in the first test.
        server.settings.put("1", "{\"notifications\":true,\"news_letter\":true,\"launch_tab\":2,\"image_quality\":1}");
        for (int i = 100; i < 115; i++) {
            // Each copy is parsed from deal 7's JSON text, so setting its deal_id leaves deal 7
            // unchanged. The 15 copies bring the total to 23.
            server.deals.put("" + i, new JSONObject(server.deals.get("7").toString()).put("deal_id", "" + i));
        }
        giveLocation(51.5, -0.12);
        HomeActivity home = startHome("deal");
        assertEquals(2, ((ViewPager) home.findViewById(R.id.frag_home_pager)).getCurrentItem());

        // 23 deals: a first page of 10, the next page continues after them, then the end.
        View nearBy = fragment(home.getSupportFragmentManager(), NearByFragment.class).getView();
        ListView local = nearBy.findViewById(R.id.frag_list_list);
        TextView end = nearBy.findViewById(R.id.list_footer_text);
        // The count is the slider row, the first 10 deals and the footer.
        assertEquals(1 + 10 + 1, local.getCount());
        scrollToEnd(local);
        assertEquals(1 + 23 + 1, local.getCount());
        // After the second page the footer stays hidden; only a further scroll that adds nothing
        // shows the end text.
        assertEquals(View.GONE, end.getVisibility());
        scrollToEnd(local);
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals("No more data.", end.getText().toString());
        assertEquals(1 + 23 + 1, local.getCount());
    }

    @Test
    public void recreatedHomeOpensOnItsTabsAndStillOpensShops() throws Exception {
        loginAs("1");
        giveLocation(51.54, -0.14);
        // Built with a controller instead of startHome, so the same activity can be recreated.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("option", "deal")).setup();
        settle();
        controller.get().takeAction(Codes.SHOP, "4", "");
        settle();
        controller.recreate(); // a rotation, with the shop on top
        settle();

        HomeActivity home = controller.get();
        // After recreating with a shop on top, home still has three tabs, and takeAction still
        // opens a shop.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.frag_home_pager)).getAdapter().getCount());
        home.takeAction(Codes.SHOP, "4", "");
        settle();
        assertEquals("Style Street", title(home));
        controller.recreate(); // and again, with home on top, then Back
        settle();
        controller.get().onBackPressed(); // from Popular Deals to My Favourites
        // Back goes from the tab chosen at login to the previous tab instead of closing home.
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.frag_home_pager)).getCurrentItem());
    }

    @Test
    public void noNetworkShowsItsDialogAndAnEndedSessionLogsOut() throws Exception {
        loginAs("1");
        server.stop();
        HomeActivity home = startHome("deal");
        assertEquals(home.getString(R.string.no_network), text(latestDialog().getWindow().getDecorView(), R.id.msg_diag_ok_message));

        // A new server is started and both static URLs are pointed at it, since the stopped one no
        // longer answers.
        server = ApiServer.start();
        Server.URL = Server.NEW_URL = server.baseUrl();
        server.users.remove("1");
        home = startHome("deal");
        // With user 1 gone, starting home opens login, finishes home and clears the saved user id.
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", SessionManager.newInstance(home, Codes.LOGIN).getString(Params.USER_ID));
    }

    /**
     * A slider row's first child is its ViewPager, and the slide count is that pager adapter's
     * count.
     */
    private static int slides(View sliderRow) {
        return ((ViewPager) ((ViewGroup) sliderRow).getChildAt(0)).getAdapter().getCount();
    }

    private static String title(HomeActivity home) {
        return text(home.findViewById(R.id.toolbar), R.id.toolbar_title);
    }
}
