package com.beldalia;

import android.app.Application;

import com.beldalia.database.Server;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The app's Application: sets up Calligraphy and the API address, and carries the launch state
 * that the link and notification launches set and HomeActivity reads.
 */
public class MainApplication extends Application {

    /**
     * Set when the app was opened from a notification; HomeActivity then shows the notifications.
     */
    public static boolean NOTIF_LAUNCH = false;
    /**
     * Set when the app was opened from a web link to shop_id and deal_id ("0" for none).
     */
    public static boolean WEB_LAUNCH = false;
    public static String shop_id = "0";
    public static String deal_id = "0";

    @Override
    public void onCreate() {
        super.onCreate();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().build());
        Server.URL = getString(R.string.server_url);
        Server.NEW_URL = getString(R.string.server_url);
    }
}
