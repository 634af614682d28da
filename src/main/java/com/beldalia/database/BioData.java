package com.beldalia.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Facts about the app and the device that the server is told: app version, screen size in
 * pixels and the device id.
 */
public class BioData {

    private Context context;

    public BioData(Context context) {
        this.context = context;
    }

    public static BioData newInstance(Context context) {
        return new BioData(context);
    }

    /**
     * The app's versionCode, compared with the server's min_ver and curr_ver. 0 if unreadable.
     */
    public int getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            new ErrorLog().log("BioData.getVersion()", e.toString());
            return 0;
        }
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * ANDROID_ID, or "" where the device has none (a null would drop the key from a JSON body).
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
