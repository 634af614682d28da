package com.beldalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.stub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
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
        requests = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(requests);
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
}
