/*
 * Entry point for web links. A notification extra sets the notification-launch flag and restarts
 * at the splash screen. Otherwise it sets the web-launch flag, stores the first two URL path
 * segments as the shared shop and deal ids, and always hands off to SplashScreen in a fresh task
 * before finishing.
 */
package com.beldalia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beldalia.MainApplication;
import com.beldalia.R;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.splunk.mint.Mint;

import java.util.List;

public class WebLaunchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.activity_web_launch);

        try {
            if (getIntent().getBooleanExtra(Params.NOTIFICATIONS, false)) {
                MainApplication.NOTIF_LAUNCH = true;
                Intent intent = new Intent(this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
        } catch (Exception ex) {
            new ErrorLog().log("HomeActivity.onCreate()", ex.toString());
        }

        try {
            MainApplication.WEB_LAUNCH = true;
            Uri data = getIntent().getData();
            // For a path of /12/34, shop_id becomes "12" and deal_id "34". With a single segment,
            // shop_id is set and get(1) throws, leaving deal_id as it was; null data throws before
            // either is set. Both cases are logged.
            List<String> params = data.getPathSegments();
            MainApplication.shop_id = params.get(0);
            MainApplication.deal_id = params.get(1);
            new ErrorLog().log("WEB LAUNCH", "shop = " + MainApplication.shop_id + " and deal = " + MainApplication.deal_id);
        } catch (Exception ex) {
            new ErrorLog().log("WebLaunchActivity.onCreate", ex.toString());
        }
        // SplashScreen starts even when parsing failed.
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }
}
