package com.beldalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalia.activity.HomeActivity;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.fargment.DealFragment;
import com.beldalia.stub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stub API server for each test, points the app's Server at it and lets a test wait
 * until every request the app made has been answered on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    private ThreadPoolExecutor requests;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        Server.URL = server.baseUrl();
        Server.NEW_URL = server.baseUrl();
        // One request at a time, in order, as AsyncTask.execute() runs them on a device.
        requests = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(requests);
        // Robolectric keeps the app's static fields from test to test; each test starts a fresh process.
        HomeActivity.option = "";
        MainApplication.NOTIF_LAUNCH = false;
        MainApplication.WEB_LAUNCH = false;
        MainApplication.shop_id = "0";
        MainApplication.deal_id = "0";
    }

    @After
    public void stopServer() {
        requests.shutdownNow();
        server.stop();
    }

    /** Runs the main looper until no request is pending and nothing is left to run now. */
    protected void settle() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (requests.getActiveCount() == 0 && requests.getQueue().isEmpty()) return;
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("requests still pending");
    }

    /** Lets the app's timers run for the given time, answering requests on the way. */
    protected void pass(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Stores the login session that a successful login leaves for the seeded user with that id. */
    protected SessionManager loginAs(String userId) throws Exception {
        JSONObject user = server.users.get(userId);
        SessionManager session = SessionManager.newInstance(RuntimeEnvironment.getApplication(), Codes.LOGIN);
        session.addString(Params.USER_ID, userId);
        session.addString(Params.SESSION_ID, "session-" + userId);
        server.sessions.put("session-" + userId, userId);
        session.addString(Params.USER_NAME, user.getString("user_name"));
        session.addString(Params.USER_EMAIL, user.getString("user_email"));
        session.addString(Params.MOBILE, user.getString("mobile"));
        session.addString(Params.CITY_ID, user.getString("city_id"));
        session.addBoolean(Params.IS_APPOINTMENT_ALLOWED, user.getBoolean("is_appointment_allowed"));
        return session;
    }

    /** The activity the app started last from the given one. */
    protected Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Opens home as OptionActivity does, with the "option" extra ("deal" or "appoint"), and settles. */
    protected HomeActivity startHome(String option) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("option", option);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    /** Grants location and gives the enabled GPS provider a last known fix. */
    protected static void giveLocation(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The first shown fragment of that type, searched through child fragment managers too. */
    protected static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
            T inner = fragment(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Scrolls the list to its last row and lets it come to rest there, as a user's fling does. */
    protected void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    /** The first view of that type under root, depth first (for views whose ids the code renumbers). */
    protected static <T extends View> T viewOf(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T inner = viewOf(((ViewGroup) root).getChildAt(i), type);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of a view in the dialog shown last. */
    protected static String dialogText(int id) {
        return text(latestDialog().getWindow().getDecorView(), id);
    }

    /** Types the text into the activity's field. */
    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** The code phone sign-in (the Firebase stand-in) "sent" last, checked to be for that number. */
    protected static String phoneCode(String phone) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuth");
        String line = logs.get(logs.size() - 1).msg;
        assertTrue(line, line.startsWith("PhoneAuth code for " + phone + ": "));
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** The page of the shown shop (ShopFragment) for the deal with that name. */
    protected static View dealPage(HomeActivity home, String dealName) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DealFragment && f.getView() != null && text(f.getView(), R.id.frag_deal_name).equals(dealName)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page for deal " + dealName);
    }

    /** The text each row of the list shows in the view with that id (rows without it are left out). */
    protected static List<String> rows(AbsListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.findViewById(id) != null) texts.add(text(row, id));
        }
        return texts;
    }
}
