package com.beldalia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.SlotsItems;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.fargment.ShowAppointments;
import com.beldalia.view.SlidingTabLayout;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A shop's appointment slots, one ShowAppointments page per date, with tabs titled by date.
 */
public class AppointmentActivity extends AppCompatActivity {
    /**
     * The shop id ("dealid") and name ("dealname") of the screen shown last; ShowAppointments and
     * MyAppoinymentsAdapter read them.
     */
    public static String shop_id = "";
    public static String shop_name = "";

    private ViewPager pager;
    private SlidingTabLayout tabLayout;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The date pages are built afresh once the slots load in onResume, so those of an earlier
        // instance are not restored: they would come back without their slots.
        super.onCreate(null);
        setContentView(R.layout.activity_appointment);

        shop_id = getIntent().getStringExtra("dealid");
        shop_name = getIntent().getStringExtra("dealname");
        ((TextView) findViewById(R.id.act_appointment_title)).setText(shop_name);

        pager = (ViewPager) findViewById(R.id.act_appointment_pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.act_appointment_tab);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.orange));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Public, because MyAppoinymentsAdapter calls it after a cancel to load the slots again.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSlots();
    }

    private void loadSlots() {
        JSONObject json = Server.jsonObject();
        try {
            json.put("ShopID", shop_id);
            json.put("AppUserID", SessionManager.newInstance(this, Codes.LOGIN).getString(Params.USER_ID));
        } catch (JSONException e) {
            new ErrorLog().log("AppointmentActivity.loadSlots()", e.toString());
        }
        progressDialog.show();
        Server.fetch(this, Server.NEW_URL + "Get_Appointment_Slots", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                progressDialog.dismiss();
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.message);
        } else {
            // A reload keeps the date that was shown.
            int current = pager.getCurrentItem();
            pager.setAdapter(new SlotsPagerAdapter(getSupportFragmentManager(), new SlotsItems(response.data)));
            tabLayout.setViewPager(pager);
            pager.setCurrentItem(current);
        }
    }

    /**
     * One ShowAppointments page per date, titled by the date.
     */
    private class SlotsPagerAdapter extends FragmentStatePagerAdapter {
        private SlotsItems slots;

        SlotsPagerAdapter(FragmentManager fm, SlotsItems slots) {
            super(fm);
            this.slots = slots;
        }

        @Override
        public Fragment getItem(int position) {
            return ShowAppointments.newInstance(AppointmentActivity.this, slots.items.get(position), position);
        }

        @Override
        public int getCount() {
            return slots.items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return slots.items.get(position).date;
        }
    }
}
