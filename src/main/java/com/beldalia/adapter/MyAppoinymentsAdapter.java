/*
 * Shows a single appointment row built from one ScheduleItem. The cancel button opens a yes/no
 * dialog with the adapter as its listener. On yes, the adapter posts the user id and transaction
 * id to Remove_User_Bookings, keeping a progress dialog up until the reply. It then reports the
 * outcome and calls the activity's onResume.
 */
package com.beldalia.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.AppointmentActivity;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.ScheduleItem;
import com.beldalia.database.datamodel.SlotItem;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAppoinymentsAdapter extends BaseAdapter implements MessageDialog.YesNoListener {


    ArrayList<String> list = new ArrayList<>();
    ScheduleItem shedules;
    ProgressDialog progressDialog;
    SlotItem slotItem;
    Reload listener;
    private AppointmentActivity context;


    public MyAppoinymentsAdapter(AppointmentActivity context, ScheduleItem shedules) {
        this.context = context;
        this.shedules = shedules;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null) {
            view = View.inflate(context, R.layout.my_appointment_list_item, null);
        }

        TextView time = (TextView) view.findViewById(R.id.timeview11);
        TextView no = (TextView) view.findViewById(R.id.no);
        TextView appointfor = (TextView) view.findViewById(R.id.appoinmentfor);
        TextView date = (TextView) view.findViewById(R.id.date);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        LinearLayout main = (LinearLayout) view.findViewById(R.id.main);
        // The shop name comes from a static field on AppointmentActivity, not from the schedule.
        appointfor.setText(AppointmentActivity.shop_name);
        if (shedules != null) {
            // Needs the day to have at least 3 characters and the time at least 5. For example,
            // "Monday" and "10:30:00" give "Mon" and "10:30" on two lines.
            time.setText(shedules.appointment_day.substring(0, 3) + "\n"+shedules.appointment_time.substring(0, 5));
            date.setText(shedules.date);
        } else {
            // A null schedule hides the appointment layout and shows the "no" view in its place.
            main.setVisibility(View.GONE);
            no.setVisibility(View.VISIBLE);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter itself receives the answer in onDecision.
                MessageDialog.showMessageDialog(context, "Are you sure?", "Yes", "No", MyAppoinymentsAdapter.this);
            }
        });

        return view;

    }

    @Override
    public int getCount() {
        // Always one row, so the list shows either the appointment or the empty message.
        return 1;

    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * A JSON error is only logged, and the request is still sent with whatever fields were set.
     */
    private void cancelBooking(int transid) {
        JSONObject json = new JSONObject();
        try {
            json.put("AppUserID", SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            json.put("AppointmentTransID", transid);
        } catch (JSONException e) {
            new ErrorLog().log("", e.toString());
        }
        // Cannot be dismissed by the user; handleMyResponse dismisses it when the reply arrives.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(context, Server.NEW_URL + "Remove_User_Bookings", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String code) {
                handleMyResponse(response);
            }
        });
    }


    /**
     * A null response is treated as no network, and success false shows "Appointments not found".
     * On success the activity's onResume runs first to reload, then the confirmation is shown.
     */
    private void handleMyResponse(Response response) {
        progressDialog.dismiss();
        Log.e("slot======", "enter");
        if (response == null) {
            MessageDialog.showMessageDialog(context, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(context, "Appointments not found");
        } else {
            context.onResume();
            MessageDialog.showMessageDialog(context, "Appointment is Cancelled");
        }

    }

    /**
     * The dialog closes either way, and only a yes answer cancels; this needs shedules to be
     * non-null.
     */
    @Override
    public void onDecision(View v, Dialog parent, boolean des) {
        parent.dismiss();
        if (des) cancelBooking(shedules.appointment_trans_id);
    }


    public interface Reload {

        public void onLoad();
    }

    public interface CancelListener{
        void onOkClicked(View v, Dialog dialog);

    }
}
