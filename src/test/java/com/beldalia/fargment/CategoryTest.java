/*
 * Tests the category grid opened from home's toolbar. In deal mode it lists four categories and
 * opens a deals list with sub-category tabs, paging of 20 deals and pull to refresh. In
 * appointment mode it lists two categories and a single list with no tabs. With the server
 * stopped, it shows the no network dialog and closes its loading dialog. names joins the grid's
 * names with | so that a whole grid is checked in one assert.
 */
package com.beldalia.fargment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Categories from the toolbar button. */
public class CategoryTest extends AppTest {

    @Test
    public void gridOpensCategoryDealsWithSubCategoryTabsPagingAndRefresh() throws Exception {
        loginAs("1");
        // Adds 17 copies of deal 3, ids 100 to 116, so that the first category's All tab holds 21
        // deals and the Cafes tab 19.
        for (int i = 100; i < 117; i++) {
            // Each copy is parsed from deal 3's JSON text, so setting its id and name leaves deal
            // 3 itself unchanged.
            server.deals.put("" + i, new JSONObject(server.deals.get("3").toString()).put("deal_id", "" + i).put("deal_name", "Cafe deal " + i));
        }
        HomeActivity home = startHome("deal");
        shadowOf(home).clickMenuItem(R.id.action_category);
        settle();
        GridView grid = fragment(home.getSupportFragmentManager(), CategoryFragment.class).getView().findViewById(R.id.frag_cat_grid);
        assertEquals("Food & Drink|Beauty|Fashion|Fitness", names(grid));

        grid.getAdapter().getView(0, null, grid).performClick();
        settle();
        // Opening a category puts its name in the toolbar title.
        assertEquals("Food & Drink", text(home.findViewById(R.id.toolbar), R.id.toolbar_title));
        View deals = fragment(home.getSupportFragmentManager(), DealsListFragment.class).getView();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) deals.findViewById(R.id.frag_deals_tab)).getChildAt(0);
        // There are three tabs, and the third one is Cafes.
        assertEquals(3, tabs.getChildCount());
        assertEquals("Cafes", ((TextView) tabs.getChildAt(2)).getText().toString());

        // All: 21 deals, 20 a page, then the end.
        ViewPager pager = viewOf(deals, ViewPager.class);
        View all = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView();
        ListView list = all.findViewById(R.id.frag_deal_list_list);
        // The first page holds 20 deals plus one extra row, the footer that later reads "No more
        // data."
        assertEquals(20 + 1, list.getCount());
        assertEquals("20% off dinner", text(list.getAdapter().getView(0, null, list), R.id.deal_list_item_discount));
        // Scrolling to the end loads the next page, which holds the single remaining deal.
        scrollToEnd(list);
        assertEquals(21 + 1, list.getCount());
        // A second scroll finds nothing more, and the footer says so.
        scrollToEnd(list);
        assertEquals("No more data.", text(all, R.id.list_footer_text));

        server.deals.remove("1");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(all.findViewById(R.id.frag_deal_list_refresh), "mListener")).onRefresh();
        settle();
        // After deal 1 is removed, a refresh drops back to a first page of 20, now starting with
        // "Lunch for two".
        assertEquals(20 + 1, list.getCount());
        assertEquals("Lunch for two", text(list.getAdapter().getView(0, null, list), R.id.deal_list_item_discount));

        tabs.getChildAt(2).performClick();
        settle();
        ListView cafes = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.frag_deal_list_list);
        assertEquals("Free muffin with coffee", text(cafes.getAdapter().getView(0, null, cafes), R.id.deal_list_item_discount));
        // The 19 cafe deals fit on one page, plus the footer row.
        assertEquals(19 + 1, cafes.getCount());
    }

    @Test
    public void appointmentModeListsAppointmentCategoriesOnly() throws Exception {
        loginAs("1");
        HomeActivity home = startHome("appoint");
        shadowOf(home).clickMenuItem(R.id.action_category);
        settle();
        GridView grid = fragment(home.getSupportFragmentManager(), CategoryFragment.class).getView().findViewById(R.id.frag_cat_grid);
        assertEquals("Beauty|Fitness", names(grid));

        grid.getAdapter().getView(0, null, grid).performClick();
        settle();
        View deals = fragment(home.getSupportFragmentManager(), DealsListFragment.class).getView();
        // In appointment mode the tab strip is hidden, and the deals sit in a single list.
        assertEquals(View.GONE, deals.findViewById(R.id.frag_deals_tab).getVisibility());
        ListView list = deals.findViewById(R.id.frag_deal_list_list);
        // The first appointment category holds two deals plus the footer row.
        assertEquals(2 + 1, list.getCount());
    }

    @Test
    public void noNetworkClosesTheLoadingDialog() throws Exception {
        loginAs("1");
        HomeActivity home = startHome("deal");
        // The server is stopped only after home has started, so only the category load fails.
        server.stop();
        shadowOf(home).clickMenuItem(R.id.action_category);
        settle();
        assertEquals(home.getString(R.string.no_network), dialogText(R.id.msg_diag_ok_message));
        // The fragment's progressDialog is read directly to show it was dismissed on the failure.
        assertFalse(fragment(home.getSupportFragmentManager(), CategoryFragment.class).progressDialog.isShowing());
    }

    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : "|").append(text(grid.getAdapter().getView(i, null, grid), R.id.cat_grid_item_name));
        }
        return names.toString();
    }
}
