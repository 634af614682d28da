/*
 * Shows the registration-complete screen. Its continue button chooses the next screen from the
 * IS_APPOINTMENT_ALLOWED flag in the login session, starts it as the root of a new task and
 * finishes this screen.
 */
package com.beldalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Says the registration is complete; continuing opens what SplashScreen opens for a logged-in
 * user.
 */
public class FinishRegistrationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_registration);

        findViewById(R.id.act_finish_reg_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNext();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Same choice as SplashScreen.launchNext: options when appointments are allowed, else home.
     */
    private void launchNext() {
        Intent intent;
        if (SessionManager.newInstance(this, Codes.LOGIN).getBoolean(Params.IS_APPOINTMENT_ALLOWED)) {
            intent = new Intent(this, OptionActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        // NEW_TASK with CLEAR_TASK removes every activity beneath the new one. Back from the next
        // screen then leaves the app instead of returning to registration.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
