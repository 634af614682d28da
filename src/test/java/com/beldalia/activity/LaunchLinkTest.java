/*
 * Checks that opening the app from a web or shared link, or from a tapped notification, ends in
 * HomeActivity showing the right fragment. link() asks the package manager which activity the
 * manifest's filters choose for a URL and checks it. follow() then builds that activity and each
 * one it starts in turn until home comes up. The notification is first raised by running
 * NotifService once, and its content intent is used as the tap.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.fargment.NotificationFragment;
import com.beldalia.fargment.ShopFragment;
import com.beldalia.service.NotifService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opening from a link or a notification. */
public class LaunchLinkTest extends AppTest {

    @Test
    public void webAndSharedLinksOpenThatShopAndDeal() throws Exception {
        loginAs("2");
        // Here the path holds the shop and deal ids and WebLaunchActivity handles it; the shared
        // form passes them as query parameters and is handled by SplashScreen.
        assertShopAndDeal(follow(link("http://beldalia.com/3/6", WebLaunchActivity.class)), "Glow Salon", "Facial 25% off");
        assertShopAndDeal(follow(link("http://beldalia.com/share?shop=1&deal=2", SplashScreen.class)), "Spice Garden", "Lunch for two");
    }

    @Test
    public void notificationTapOpensTheNotificationsList() throws Exception {
        loginAs("2");
        // startCommand(0, 1) runs the service once with no flags and start id 1; settle() lets its
        // request finish and post the notification.
        Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        settle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent of notification 101's PendingIntent is what a tap would send.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(101).contentIntent).getSavedIntent();

        HomeActivity home = follow(tap);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.home_frame_layout);
        assertEquals(NotificationFragment.class, shown.getClass());
        assertEquals("Notifications", text(home, R.id.toolbar_title));
        ListView list = find(shown.getView(), ListView.class);
        // The list's adapter holds one row per server notification plus one footer, so a list of 3
        // has a count of 4.
        assertEquals(server.notifications.size() + 1, list.getAdapter().getCount()); // rows and the footer
        assertEquals("Summer sale", text(list.getAdapter().getView(0, null, list), R.id.notification_list_item_title));
    }

    /** A VIEW intent for the url, sent to the activity the manifest resolves it to. */
    private static Intent link(String url, Class<? extends Activity> expected) {
        // The BROWSABLE category limits the match to intent filters that accept links from a
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(expected.getName(), info.activityInfo.name);
        // The intent is made explicit, so follow() can read the class from its component.
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Starts the intent's activity and follows the started activities until home is up. */
    private HomeActivity follow(Intent intent) throws Exception {
        while (true) {
            // If an activity starts nothing, nextStarted gives null and getComponent() throws
            // here, which ends the test.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
            settle();
            if (activity instanceof HomeActivity) return (HomeActivity) activity;
            intent = nextStarted(activity);
        }
    }

    private void assertShopAndDeal(HomeActivity home, String shop, String deal) {
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.home_frame_layout);
        assertEquals(ShopFragment.class, shown.getClass());
        assertEquals(shop, text(home, R.id.toolbar_title));
        ViewPager pager = find(shown.getView(), ViewPager.class);
        // The current page's title is the deal name, showing that the pager opened on the linked
        // deal and not on its first page.
        assertEquals(deal, pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    /**
     * Searches depth first and returns the first view of that type, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
