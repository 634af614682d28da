/*
 * Shows two buttons that each start HomeActivity with an "option" extra, "deal" or "appoint". It
 * also hosts a NearByAppointment fragment in act_option_frame. This activity is not finished when
 * home opens, so back from home comes back here.
 */
package com.beldalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.beldalia.R;
import com.beldalia.fargment.NearByAppointment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * For users allowed appointments: opens home in deals or appointment mode, and lists the nearby
 * appointment shops below.
 */
public class OptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        findViewById(R.id.act_option_deals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string must match exactly, because the fragments test for "appoint" and
                // anything else counts as deals mode.
                showHome("deal");
            }
        });
        findViewById(R.id.act_option_appoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHome("appoint");
            }
        });

        // On recreation the fragment manager restores the fragment by itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.act_option_frame, new NearByAppointment()).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The fragments compare HomeActivity.option with "appoint".
     */
    private void showHome(String option) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("option", option);
        startActivity(intent);
    }
}
