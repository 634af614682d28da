/*
 * Shows the splash screen, reads optional shop and deal query values from a deep link, then either
 * asks the server whether the stored mobile user still exists or loads the app preferences.
 * onStart records systemTime, arms a MAX_WAIT fallback timer when a user id is stored, and starts
 * one of those two requests. The preferences reply checks the installed version against the
 * server's minimum and current versions and may show an update dialog; otherwise waitForSplash
 * keeps the splash up for at least DELAY. The timer, the exist reply and waitForSplash all end in
 * launchNext, which routes to login, home or options.
 */
package com.beldalia.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beldalia.MainApplication;
import com.beldalia.R;
import com.beldalia.database.BioData;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreen extends AppCompatActivity {
    /**
     * Both values are in milliseconds and measured from systemTime: DELAY (2000) is the shortest
     * time the splash stays up on the preferences path, and MAX_WAIT (8000) is when the fallback
     * timer fires.
     */
    public static int DELAY = 2 * 1000;
    public static int MAX_WAIT = 8 * 1000;
    public static String from = "splash";
    SessionManager session;
    private Handler handler;
    /**
     * Set in onStart and read by forceStart and waitForSplash to work out how much waiting is
     * left.
     */
    private long systemTime = 0;
    private TextView text_splash;
    /**
     * Both start empty but can become null, because Uri.getQueryParameter returns null when the
     * parameter is absent; launchNext checks for both null and empty.
     */
    String shop = "";
    String deal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        try {
            // The identifier is the stored user id and name joined by a space; any exception while
            // reading them falls back to NOT_LOGGED_IN.
            Mint.setUserIdentifier(SessionManager.newInstance(this, Codes.LOGIN).getString(Params.USER_ID) + " " + SessionManager.newInstance(this, Codes.LOGIN).getString(Params.USER_NAME));
        } catch (Exception e) {
            Mint.setUserIdentifier("NOT_LOGGED_IN");
        }
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");


        setContentView(R.layout.activity_splash_screen);

        Uri data = getIntent().getData();
        // Only hierarchical URIs are parsed, since getQueryParameter throws on opaque URIs.
        if (data != null && data.isHierarchical()) {
            String uri = this.getIntent().getData().getQuery();
            shop = data.getQueryParameter("shop");
            deal = data.getQueryParameter("deal");
            Log.e("MyApp", "Deep link clicked " + uri + " " + shop+" "+deal);
        }

        try {
            if (getIntent().getBooleanExtra(Params.NOTIFICATIONS, false)) {
                // This shared flag is only ever set to true here, never cleared.
                MainApplication.NOTIF_LAUNCH = true;
            }
        } catch (Exception ex) {
            new ErrorLog().log("SplashScreen.onCreate()", ex.toString());
        }


        // The LOGIN store is kept in a field for launchNext, userExist and handleExistResponse,
        // which read and write the user id and appointment flag in it.
        session = SessionManager.newInstance(this, Codes.LOGIN);
        text_splash = (TextView) findViewById(R.id.text_splash);
        // The splash line was saved by an earlier preferences load in handleResponse; when it is
        // empty, the layout's own text stays.
        if (!SessionManager.newInstance(this, Codes.PREFERENCES).getString(Params.SPLASH_LINE).isEmpty()) {
            text_splash.setText(SessionManager.newInstance(this, Codes.PREFERENCES).getString(Params.SPLASH_LINE));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        // Must be set before forceStart, whose timer delay is computed from it.
        systemTime = System.currentTimeMillis();
        forceStart();
        userExist();
        super.onStart();
    }

    private void forceStart() {
        SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
        // The fallback timer is armed only when a user id is stored; with no user id, routing
        // waits for a server reply.
        if (!session.getString(Params.USER_ID).isEmpty() && !session.getString(Params.USER_ID).equals("")) {

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                /***
                 * Launch next once MAX_WAIT has passed, even without a server response
                 */
                @Override
                public void run() {
                    launchNext();
                }
            }, MAX_WAIT - (System.currentTimeMillis() - systemTime));
        }
    }

    private void waitForSplash() {
        // For example, a preferences reply 3000 ms after onStart launches at once, while a reply
        // at 500 ms posts launchNext after the remaining 1500 ms.
        if (System.currentTimeMillis() - systemTime > DELAY) {
            /***
             * launch next if splash is shown too long
             */
            launchNext();
        } else {
            /***
             * launch next after DELAY
             */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchNext();
                }
            }, DELAY - (System.currentTimeMillis() - systemTime));

        }
    }

    /**
     * Routing order: an empty user id goes to login, carrying shop and deal. Both shop and deal
     * non-empty goes to home with them. Otherwise the appointment flag picks options or home.
     * CLEAR_TASK keeps the splash out of the back stack. A splash that has already launched is
     * finishing, so a later timer or exist-check reply launches nothing more.
     */
    private void launchNext() {
        if (isFinishing()) return;
        // Cancels the MAX_WAIT timer so it cannot fire again after this route is taken.
        removeHandlerCallbacks();
        // The user id is also empty when handleExistResponse cleared it for USER_NOT_EXIST.
        if (session.getString(Params.USER_ID).equals("")) {
            Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
            intent.putExtra("shop",shop);
            intent.putExtra("deal",deal);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (shop!=null && !shop.isEmpty() && deal!=null && !deal.isEmpty()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("shop", shop);
            intent.putExtra("deal", deal);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // The appointment flag was stored by handleExistResponse from the server's reply.
            boolean IsAppointmentAllowed = session.getBoolean(Params.IS_APPOINTMENT_ALLOWED);
            if (IsAppointmentAllowed) {
                Intent intent = new Intent(this, OptionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * A null token removes every pending callback and message on the handler. The field stays null
     * when forceStart armed no timer, and the exception that follows is logged.
     */
    private void removeHandlerCallbacks() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            new ErrorLog().log("launch next remove handler ", ex.getStackTrace() + "");
        }
    }

    /**
     * A null reply only shows the no-network dialog and routes nowhere, so an armed MAX_WAIT timer
     * is then the only way forward.
     */
    private void handleExistResponse(Response response) {
        try {
            if (response == null) {
                MessageDialog.showMessageDialog(SplashScreen.this, R.string.no_network);
            } else {

                if (response.error_code.equalsIgnoreCase(Codes.USER_NOT_EXIST)) {
                    // Clearing the user id makes launchNext send the user to login.
                    session.addString(Params.USER_ID, "");
                }

                // If the data lacks this key, getBoolean throws, the catch below prints the trace,
                // and launchNext is not reached.
                session.addBoolean(Params.IS_APPOINTMENT_ALLOWED, response.data.getBoolean(Params.IS_APPOINTMENT_ALLOWED));
                launchNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void userExist() {
        // When no mobile is stored, the preferences and version check run instead of the exist
        // check.
        if (!session.getString(Params.MOBILE).isEmpty() && !session.getString(Params.MOBILE).equals("")) {
            /*******
             * prepare JSONObject to post to server
             *******/
            JSONObject json = Server.jsonObject();
            try {
                json.put(Params.MOBILE, session.getString(Params.MOBILE));
                json.put(Params.PURPOSE, Codes.LOGIN);
            } catch (JSONException e) {
                new ErrorLog().log("LoginActivity.tryLogin()", e.toString());
            }
            /*******
             * get data from server
             *******/
            Server.fetch(SplashScreen.this, Server.NEW_URL + "Is_User_Exists", json, "", new Server.OnResponseListener() {
                @Override
                public void onJSONResponse(Response response, String code) {
                    handleExistResponse(response);
                }
            });
        } else {
            loadPreferences();
        }
    }

    private void loadPreferences() {
        /*******
         * prepare JSONObject to post to server
         *******/
        JSONObject json = new JSONObject();
        /*******
         * get data from server
         *******/
        Server.fetch(SplashScreen.this, Server.NEW_URL + "Preferences", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String code) {
                handleResponse(response);
            }
        });
    }
    private void handleResponse(Response response) {
        /*******
         * before anything do this
         *******/
        removeHandlerCallbacks();

        /*******
         * handle null response
         *******/
        if (response == null) {
            try {
                MessageDialog.showMessageDialog(this, R.string.no_network, new MessageDialog.OkListener() {
                    @Override
                    public void onOkClicked(View v, Dialog parent) {
                        parent.dismiss();
                        // Pressing OK ends the whole process rather than just this activity.
                        System.exit(0);
                    }
                });
            } catch (Exception ex) {

            }
            return;
        }

        /*******
         * handle failed response
         *******/
        if (!response.success) {
            try {
                MessageDialog.showMessageDialog(this, R.string.no_preference, new MessageDialog.OkListener() {
                    @Override
                    public void onOkClicked(View v, Dialog parent) {
                        parent.dismiss();
                        System.exit(0);
                    }
                });
            } catch (Exception ex) {

            }
            return;
        }
        /*******
         * handle response if all good
         *
         * NOTE: response.data is the JSONObject from server
         *******/
        try {

            // Worked example: if the installed version is 12 and MIN_VER is 10, the preferences
            // are stored, and a CURR_VER of 14 then offers an optional update. If MIN_VER were 13,
            // the forced update dialog would show instead.
            if (BioData.newInstance(this).getVersion() >= response.data.getInt(Params.MIN_VER)) {
                SessionManager session = SessionManager.newInstance(this, Codes.PREFERENCES);
                // A missing key throws JSONException part way through, leaving only some values
                // saved; the outer catch logs it and no screen is launched from here.
                session.addString(Params.FIRST_TAB, response.data.getString(Params.FIRST_TAB));
                session.addString(Params.SUPPORT_CONTACT, response.data.getString(Params.SUPPORT_CONTACT));
                session.addString(Params.ABOUT_STRING, response.data.getString(Params.ABOUT_STRING));
                session.addString(Params.SPLASH_LINE, response.data.getString(Params.SPLASH_LINE));
                session.addInt(Params.SYNC_TIME, response.data.getInt(Params.SYNC_TIME));
                session.addInt(Params.SLIDING_TIME, response.data.getInt(Params.SLIDING_TIME));
                session.addString(Params.INVITE_MSG, response.data.getString(Params.INVITE_MSG));
                session.addString(Params.SHARE_MSG, response.data.getString(Params.SHARE_MSG));

                if (BioData.newInstance(this).getVersion() < response.data.getInt(Params.CURR_VER)) {
                    MessageDialog.showMessageDialog(this, R.string.new_update, "Update Now", "Ignore", new MessageDialog.YesNoListener() {
                        @Override
                        public void onDecision(View v, Dialog parent, boolean des) {
                            parent.dismiss();
                            // Update Now opens the store, which finishes the splash; Ignore keeps
                            // the normal DELAY path.
                            if (des) {
                                showStore();
                            } else {
                                waitForSplash();
                            }
                        }
                    });
                } else {
                    waitForSplash();
                }
            } else {
                try {
                    MessageDialog.showMessageDialog(this, R.string.force_update, "Update App", "Quit", new MessageDialog.YesNoListener() {
                        @Override
                        public void onDecision(View v, Dialog parent, boolean des) {
                            parent.dismiss();
                            // Both buttons finish the splash; Update App opens the store first.
                            if (des) {
                                showStore();
                            }
                            finish();
                        }
                    });
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {
            new ErrorLog().log("SplashScreen.handleResponse", ex.toString());
        }
    }

    /**
     * starts the intent for PlayStore activity
     */
    private void showStore() {
        // The splash finishes before the store opens, so returning from the store does not come
        // back to it.
        finish();
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            // The web store URL is the fallback when no app handles the market: scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

}
