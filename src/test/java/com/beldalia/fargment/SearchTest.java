/*
 * Drives search through HomeActivity's static search view. A submitted query opens SearchFragment
 * with the matching deals, while a query on a category's deal list filters that list where it is.
 * Counts include one footer row, which shows the end text when nothing more is left.
 */
package com.beldalia.fargment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;

import org.junit.Test;

/** Search from the toolbar. */
public class SearchTest extends AppTest {

    @Test
    public void submittedQueryListsMatchingDealsAndANoMatchEndsEmpty() throws Exception {
        loginAs("1");
        HomeActivity home = startHome("deal");
        // The true argument submits the query, and the toolbar then shows it as the title.
        HomeActivity.mSearchView.setQuery("salon", true);
        settle();
        assertEquals("salon", text(home.findViewById(R.id.toolbar), R.id.toolbar_title));
        View search = fragment(home.getSupportFragmentManager(), SearchFragment.class).getView();
        ListView list = search.findViewById(R.id.frag_deal_list_list);
        // The count is two matching deals plus the footer, with no slider row, so position 0 is
        // already a deal.
        assertEquals(2 + 1, list.getCount());
        assertEquals("Glow Salon", text(list.getAdapter().getView(0, null, list), R.id.deal_list_item_shop));
        assertEquals("Facial 25% off", text(list.getAdapter().getView(1, null, list), R.id.deal_list_item_discount));

        HomeActivity.mSearchView.setQuery("zzz", true);
        settle();
        assertEquals(0 + 1, list.getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.list_footer_text).getVisibility());
        assertEquals("No more data.", text(search, R.id.list_footer_text));
    }

    @Test
    public void queryOnACategoryFiltersItsListInPlace() throws Exception {
        loginAs("1");
        HomeActivity home = startHome("deal");
        shadowOf(home).clickMenuItem(R.id.action_category);
        settle();
        GridView grid = fragment(home.getSupportFragmentManager(), CategoryFragment.class).getView().findViewById(R.id.frag_cat_grid);
        // The first category cell opens DealsListFragment with four deals.
        grid.getAdapter().getView(0, null, grid).performClick();
        settle();
        ListView all = fragment(home.getSupportFragmentManager(), DealsListFragment.class).getView().findViewById(R.id.frag_deal_list_list);
        assertEquals(4 + 1, all.getCount());

        HomeActivity.mSearchView.setQuery("o", true); // replaced before its answer comes
        // Two queries are submitted before settle(), and the list must end with the answer to the
        // last one only.
        HomeActivity.mSearchView.setQuery("lunch", true);
        settle();
        assertNull(fragment(home.getSupportFragmentManager(), SearchFragment.class));
        assertEquals(1 + 1, all.getCount());
        assertEquals("Lunch for two", text(all.getAdapter().getView(0, null, all), R.id.deal_list_item_discount));

        // An empty query, not submitted, brings back the full list.
        HomeActivity.mSearchView.setQuery("", false);
        settle();
        assertEquals(4 + 1, all.getCount());
    }
}
