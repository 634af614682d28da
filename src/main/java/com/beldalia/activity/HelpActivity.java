/*
 * Fills the about and support text views from the PREFERENCES session. Nothing is fetched here, so
 * the text is whatever was stored last.
 */
package com.beldalia.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The about text and the support contact that SplashScreen stored from the preferences.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // This is a different store from the LOGIN session that most other screens read.
        SessionManager preferences = SessionManager.newInstance(this, Codes.PREFERENCES);
        ((TextView) findViewById(R.id.act_help_about)).setText(preferences.getString(Params.ABOUT_STRING));
        ((TextView) findViewById(R.id.act_help_support)).setText(preferences.getString(Params.SUPPORT_CONTACT));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
