/*
 * Lists a user's booked appointments and lets upcoming ones be cancelled. getView fills each row
 * from a MyAppointmentsItem. The row's cancel button asks for confirmation and then calls
 * cancelBooking, which posts a removal request through Server.fetch behind a blocking progress
 * dialog. handleMyResponse then dismisses the dialog, drops the row on success and swaps the list
 * for the "no" view once no appointments are left. The appointments list passed in by the caller
 * is the same list that gets modified, so removals show up in the caller's list too.
 */
package com.beldalia.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.MyAppointmentsItem;
import com.beldalia.database.datamodel.SlotItem;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersAppointmentsAdapter extends BaseAdapter {
    private Context context;
    ArrayList<String> list=new ArrayList<>();
    CancelListener listener=null;
    /**
     * This field is replaced in the constructor by the caller's list, and that list is the one
     * cancellations remove from.
     */
    ArrayList<MyAppointmentsItem> appointments=new ArrayList<>();
    TextView no;
    ListView listView;
    int id,i;
    ProgressDialog progressDialog;
    SlotItem slotItem;

    public interface CancelListener {
        void onOkClicked(View view, Dialog dialog,ArrayList<MyAppointmentsItem> list);
    }

    /**
     * listView and no are the two views that handleMyResponse toggles once the last appointment is
     * removed.
     */
    public MyOrdersAppointmentsAdapter(Context context,ArrayList<MyAppointmentsItem> shedules, ListView listView,TextView no) {
        this.context = context;
        appointments=shedules;
        this.no = no;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Every position has its own view type, so a recycled row only ever comes back to the same
     * position. After a cancellation removes an item, that position shows the next item, so getView
     * resets the cancel button and the label for an upcoming one.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled view is reused. Because of the per-position view types, it was last bound to
        // this same position, so every field below is set again rather than assumed.
        if(view == null){
            view = View.inflate(context, R.layout.my_order_appointment_list_item, null);
        }
        final MyAppointmentsItem shedules=appointments.get(position);
        i=position;
        TextView time=(TextView)view.findViewById(R.id.timeview11);
        TextView shop=(TextView)view.findViewById(R.id.shop_name);
        TextView date=(TextView)view.findViewById(R.id.date);
        TextView upcoming=(TextView)view.findViewById(R.id.upcoming);
        Button cancel=(Button)view.findViewById(R.id.cancel);
        LinearLayout layout=(LinearLayout)view.findViewById(R.id.main);
        shop.setText(shedules.shop_name);
        date.setText("Booked On : "+shedules.book_date);
        // date must have at least three characters, or substring throws. For example, "Monday"
        // with "10:30" shows "Mon", a blank line, then "10:30".
        time.setText(shedules.date.substring(0,3)+"\n\n"+shedules.appointment_time);
        // "0" means the appointment is completed: the cancel button is hidden and the label gets a
        // filled background. Any other value counts as upcoming and clears the background
        // (resource 0), so a reused row does not keep the completed style.
        if(shedules.is_upcoming.equals("0")){
            cancel.setVisibility(View.GONE);
            upcoming.setText("Completed");
            upcoming.setBackgroundResource(R.drawable.rect_slot_blue_normal_fill);
        } else {
            cancel.setVisibility(View.VISIBLE);
            upcoming.setText("Upcoming");
            upcoming.setBackgroundResource(0);
        }
        // The listener captures the position and item of this bind. notifyDataSetChanged after a
        // removal rebinds the rows, so the listeners are rebuilt with the shifted positions.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.showMessageDialog(context, "Are your sure?", "Yes", "No", new MessageDialog.YesNoListener() {
                    @Override
                    public void onDecision(View v, Dialog parent, boolean des) {
                        parent.dismiss();
                        // Only a "Yes" decision sends the request. The dialog is dismissed either
                        // way.
                        if (des){
                        cancelBooking(shedules.appointment_trans_id, position);
                        }
                    }
                });
            }
        });

        return view;
    }


    private void cancelBooking(int transid,final int pos){
        JSONObject json=new JSONObject();
        try {
            // The user id comes from the login session. If building the JSON fails, the error is
            // logged and the request is still sent with whatever fields were set.
            json.put("AppUserID", SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            json.put("AppointmentTransID", transid);
        } catch (JSONException e) {
            new ErrorLog().log("", e.toString());
        }
        // The dialog cannot be cancelled, which blocks further taps until handleMyResponse
        // dismisses it.
        progressDialog= new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // pos is passed through so the response handler removes the row that was tapped.
        Server.fetch(context,Server.NEW_URL+"Remove_User_Bookings" ,json , "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String errorcode) {
                handleMyResponse(response,pos);
            }
        });
    }

    private void handleMyResponse(Response response,int pos){
        // The dialog is dismissed first, so it closes for every outcome, including a null
        // response.
        progressDialog.dismiss();
        Log.e("slot======", "enter");
        if(response==null)
            MessageDialog.showMessageDialog(context, R.string.no_network);
        else if(!response.success)
            MessageDialog.showMessageDialog(context, "Appointments not found");
        else {
            Log.e("slot======", "one");
            // The item is removed only after the server confirms success. Removing it also lowers
            // getCount and getViewTypeCount by one before the list refreshes.
            appointments.remove(pos);
            notifyDataSetChanged();
            // With the last appointment gone, the list is hidden and the empty-state view is
            // shown.
            if(appointments.size()==0){
                listView.setVisibility(View.GONE);
                no.setVisibility(View.VISIBLE);
            }
            MessageDialog.showMessageDialog(context, "Appointment is Cancelled.");
        }

    }


} // adapter class end
