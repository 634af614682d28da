/*
 * Shows the signed-in user's bookings. Each onResume clears the held list and posts the user id,
 * with shop id 0, to the bookings endpoint behind a blocking progress dialog. handleMyResponse
 * then fills a new adapter or shows the empty-state text. The list view and the empty-state text
 * are static, so the latest created view replaces them for every instance, and both are handed to
 * the adapter.
 */
package com.beldalia.fargment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.MyOrdersAppointmentsAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.MyAppointmentsItem;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAppointmentsFragment extends Fragment {

    MyAppointmentsItem shedules;
    ArrayList<MyAppointmentsItem> appoinslist = new ArrayList<>();
    HomeActivity context;
    MyOrdersAppointmentsAdapter adapterMy;
    /**
     * Static: each onCreateView overwrites it, and the adapter receives it together with the
     * empty-state text.
     */
    public static ListView mylistview;
    ProgressDialog progressDialog;
    public static TextView no;

    public static MyAppointmentsFragment newInstance(HomeActivity context) {
        MyAppointmentsFragment fragment = new MyAppointmentsFragment();
        fragment.setContext(context);
        return fragment;
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_appointments, container, false);
        mylistview = (ListView) view.findViewById(R.id.mytimeViews);
        no = (TextView) view.findViewById(R.id.no);
        // Not cancelable, so the screen stays blocked until handleMyResponse dismisses the dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.e("myappoint","data");
        // Runs on each resume, so returning to the screen fetches all bookings again.
        loadMyAppointments();
    }
    public boolean onBackPressed() {
        return true;
    }

    private void loadMyAppointments() {
        // Clearing first keeps a refetch from appending the same bookings twice.
        if(appoinslist.size()>0){
            appoinslist.clear();
        }

        JSONObject json = new JSONObject();
        try {
            json.put("AppUserID", SessionManager.newInstance(getActivity(), Codes.LOGIN).getString(Params.USER_ID));
            json.put("ShopID", 0);
        } catch (JSONException e) {
            // A failure while building the body is only logged; the request is still sent.
            new ErrorLog().log("", e.toString());
        }
        progressDialog.show();
        Server.fetchArray(context, Server.NEW_URL + "Get_User_Bookings", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String code) {
                handleMyResponse(response);
            }
        });
    }
    private void handleMyResponse(Response response) {
        // Dismissed before any branch, so every outcome, including a null response, releases the
        // dialog.
        progressDialog.dismiss();
        Log.e("slot======","enter");
        if (response == null) {
            MessageDialog.showMessageDialog(context, "No Network");
        } else if (!response.success) {
            MessageDialog.showMessageDialog(context, "Appointments not found");
        } else {
            Log.e("slot======","one"+response.array.length());
            if (response.array.length() > 0) {
                Log.e("slot======","one"+response.array.length());
                mylistview.setVisibility(View.VISIBLE);
                no.setVisibility(View.GONE);
                for(int i=0;i<response.array.length();i++) {
                    try {
                        // An entry that fails to parse is skipped, and the other entries still
                        // show.
                        shedules = new MyAppointmentsItem(response.array.getJSONObject(i));
                        appoinslist.add(shedules);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.e("slot======","one"+appoinslist.size());
                // A new adapter is built over the same list on each response.
                adapterMy = new MyOrdersAppointmentsAdapter(context, appoinslist,mylistview,no);
                mylistview.setAdapter(adapterMy);
            }
            else {
                mylistview.setVisibility(View.GONE);
                no.setVisibility(View.VISIBLE);
            }
        }
    }
}
