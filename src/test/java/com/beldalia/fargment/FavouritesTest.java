/*
 * Checks the favourite heart on a deal page from both directions. A slide in the My Favourites
 * list opens deal 8, and the heart adds it, so the deal then appears as a row in that list.
 * Opening the deal from that row shows the heart filled, and a second tap removes it and brings
 * back the empty box. Each state is read from the heart's drawable resource, the toast text, and
 * the fake server's per-user favourites string.
 */
package com.beldalia.fargment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The heart on a deal. */
public class FavouritesTest extends AppTest {

    @Test
    public void heartAddsTheDealToMyFavouritesAndRemovesIt() throws Exception {
        loginAs("1");
        HomeActivity home = startHome("deal");
        View fav = fragment(home.getSupportFragmentManager(), FavFragment.class).getView();
        ListView list = fav.findViewById(R.id.frag_list_list);
        // The slide "First month 50% off" opens its deal.
        View slide = viewOf(list.getAdapter().getView(0, null, list), ViewPager.class).getChildAt(0);
        assertEquals("First month 50% off", text(slide, R.id.slide_item_title));
        slide.findViewById(R.id.slide_item_banner).performClick();
        settle();

        ImageView heart = heart(home);
        assertEquals(R.drawable.fav_black, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        settle();
        assertEquals(R.drawable.fav_orange, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals("Added to Favourites", ShadowToast.getTextOfLatestToast());
        // The server keeps user 1's favourites as JSON text, so a substring check finds deal 8.
        assertTrue(server.favourites.get("1").contains("\"deal_id\":\"8\""));

        home.onBackPressed();
        settle();
        assertEquals(View.GONE, fav.findViewById(R.id.frag_fav_lonely_box).getVisibility());
        // The count is the slider row, the one favourite deal and the footer row.
        assertEquals(1 + 1 + 1, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Fit Hub Gym", text(row, R.id.deal_list_item_shop));
        list.performItemClick(row, 1, 0);
        settle();

        heart = heart(home);
        // The heart starts orange this time because the deal is already a favourite.
        assertEquals(R.drawable.fav_orange, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        settle();
        assertEquals(R.drawable.fav_black, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals("Removed from Favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(server.favourites.get("1").contains("\"deal_id\":\"8\""));
        home.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, fav.findViewById(R.id.frag_fav_lonely_box).getVisibility());
    }

    /**
     * Looks up the DealFragment on each call instead of keeping one, since the test opens the deal
     * twice.
     */
    private static ImageView heart(HomeActivity home) {
        return fragment(home.getSupportFragmentManager(), DealFragment.class).getView().findViewById(R.id.frag_deal_fav_button);
    }
}
