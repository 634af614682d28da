/*
 * Lets the user pick one free time slot of an appointment, book it, and see their own booking for
 * that appointment. onCreateView fills a grid with the slots' start times and calls
 * loadMyAppointments; a tap selects or clears a slot, and Make asks for confirmation before
 * bookAppointment calls Schedule_Appointment. After a successful booking the grid is rebuilt in
 * fixed mode and the bookings are loaded again. Their Get_User_Bookings answer is saved in the
 * session under "appointment", and applyBookings parses it to show the matching booking in the
 * lower list.
 */
package com.beldalia.fargment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldalia.R;
import com.beldalia.activity.AppointmentActivity;
import com.beldalia.adapter.MyAppoinymentsAdapter;
import com.beldalia.adapter.SlotsAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAppointments extends Fragment {


    AppointmentActivity context;
    GridView slotsList;
    ListView mylistview;
    Button make;
    SlotsAdapter adapter;
    ProgressDialog progressDialog;
    private int index;
    MyAppoinymentsAdapter adapterMy;
    /**
     * Start times of slotsItems in the same order, so grid position i shows slot i.
     */
    ArrayList<String> slots = new ArrayList<>();
    private SlotItem slotsItems;
    /**
     * Index of the chosen slot, -1 when none; it is reset to -1 when the view is built and after a
     * booking, and is shared by the grid, Make and the booking call.
     */
    int pos = 0;
    /**
     * Raw bookings JSON, filled from the session after each bookings load and parsed by
     * applyBookings.
     */
    String data = "";
    JSONObject jsonObject;
    SessionManager sessionManager;
    /**
     * Set once a booking matches this appointment; nothing in this class sets it back to false.
     */
    boolean is_appointment = false;
    int appointmentId = 0;
    ArrayList<String> mylist = new ArrayList<>();
    /**
     * Number of repeat taps on the chosen slot; reset to 0 when a different slot is chosen.
     */
    int count = 0;
    ScheduleItem shedules;

    /**
     * Activity, slot data and index are handed over through setContext and must be set before the
     * view is created, since onCreateView reads slotsItems at once.
     */
    public static ShowAppointments newInstance(AppointmentActivity activity, SlotItem slotDataModel, int index) {
        ShowAppointments fragment = new ShowAppointments();
        fragment.setContext(activity, slotDataModel, index);
        return fragment;
    }

    public void setContext(AppointmentActivity context, SlotItem slotDataModel, int index) {
        this.context = context;
        slotsItems = slotDataModel;
        this.index = index;
    }

    public interface Reload {
        void onLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_appointments, container, false);
        slotsList = (GridView) view.findViewById(R.id.timeViews);
        mylistview = (ListView) view.findViewById(R.id.mytimeViews);
        make = (Button) view.findViewById(R.id.make);
        pos = -1;
        // The dialog can't be cancelled by the user, so it stays until handleResponse or
        // handleMyResponse dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        sessionManager = SessionManager.newInstance(getActivity(), Codes.LOGIN);
        // Any stored bookings are discarded, so data is always empty here and only the fresh
        // answer from loadMyAppointments fills it.
        data = sessionManager.getString("appointment");
        if (!data.isEmpty()) {
            data = "";
        }
        Log.e("slot", "show");
        // Emptied first, so a view made again does not list the start times twice.
        slots.clear();
        for (int i = 0; i < slotsItems.size(); i++) {
            Log.e("slot", slotsItems.get(i).start_time);

            slots.add(slotsItems.get(i).start_time);
        }


        // Built in "not_fixed" mode; handleResponse swaps in a "fixed" adapter after a booking.
        adapter = new SlotsAdapter(context, slots, slotsItems, "not_fixed");
        slotsList.setAdapter(adapter);
        // Runs on every view creation, so the booking list shows the server's bookings even when
        // nothing new is booked.
        loadMyAppointments();
        slotsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The tapped cell's own text view, whose color and selected state change below.
                TextView timeView = (TextView) view.findViewById(R.id.time);

                // Slots can only be selected while bookings remain
                if (slotsItems.get(position).remaining_count==0) {


                } else {
                    // Repeated taps on the same slot toggle its highlight. count starts at 0 on a
                    // new slot: the first repeat (odd) clears the highlight and the choice, so the
                    // next tap chooses the slot again as a new one.
                    if (position == pos) {
                        count++;
                        if (count % 2 == 0) {
                            timeView.setTextColor(Color.WHITE);

                            timeView.setSelected(true);
                        } else {
                            timeView.setTextColor(Color.BLACK);


                            pos = -1;
                            timeView.setSelected(false);
                        }

                    } else {
                        count = 0;
                        pos = position;
                        timeView.setTextColor(Color.WHITE);

                        timeView.setSelected(true);
                        // Clears the highlight from the other cells the grid currently holds as
                        // children; child i shows the item at the first visible position plus i.
                        for (int i = 0; i < adapterView.getChildCount(); i++) {
                            // With first visible position 8 and a tap at position 10, child 2 is
                            // the tapped cell and keeps its highlight.
                            if (i != position - adapterView.getFirstVisiblePosition()) {
                                TextView otherTimeView = (TextView) adapterView.getChildAt(i).findViewById(R.id.time);

                                otherTimeView.setTextColor(Color.BLACK);
                                otherTimeView.setSelected(false);
                            }

                        }
                    }
                }

            }
        });
        make.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pos == -1) {


                    Toast.makeText(context, "Please Select Available Appointment Time.", Toast.LENGTH_SHORT).show();
                } else {

                    // The dialog shows the chosen start time; the booking is sent only on a yes,
                    // and the dialog is dismissed either way.
                    MessageDialog.showMessageDialogAppointment(context, slotsItems.get(pos).start_time, new MessageDialog.YesNoListener() {
                        @Override
                        public void onDecision(View v, Dialog dialog, boolean decision) {
                            if (decision) {
                                dialog.dismiss();
                                // The field pos is read when the user confirms, not when Make was
                                // pressed.
                                bookAppointment(pos);

                            } else {
                                dialog.dismiss();
                            }
                        }
                    });


                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Parses data as an object whose "details" array lists the user's bookings, and shows the
     * first entry whose appointmentID equals this SlotItem's appointmentID. Bad or missing JSON is
     * printed and handled as no match, and with no match the list gets an adapter built with null.
     */
    private void applyBookings() {
        Log.e("data", "" + data);
        try {
            jsonObject = new JSONObject(data);
            JSONArray array = jsonObject.getJSONArray("details");
            if (array.length() > 0) {
                Log.e("applicationid", appointmentId + "   " + slotsItems.appointmentID);

                for (int i = 0; i < array.length(); i++) {


                    JSONObject jsonObject = array.getJSONObject(i);
                    appointmentId = jsonObject.getInt("appointmentID");
                    Log.e("applicationid", appointmentId + "");
                    // The break keeps the first match; appointmentId is left holding the last id
                    // compared.
                    if (appointmentId == slotsItems.appointmentID) {
                        shedules = new ScheduleItem(jsonObject);

                       adapterMy=new MyAppoinymentsAdapter(context,shedules);
                       mylistview.setAdapter(adapterMy);


                        is_appointment = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Because is_appointment is never cleared, this empty adapter is set only while no match
        // has yet been seen in this fragment.
        if (!is_appointment) {

            adapterMy=new MyAppoinymentsAdapter(context,null);
            mylistview.setAdapter(adapterMy);
        }

    }

    private void bookAppointment(int pos) {
        // Dismissed in handleResponse on a refusal or no answer, else in handleMyResponse, after
        // the bookings reload that follows a successful booking.
        progressDialog.show();
        JSONObject jsonObject = Server.jsonObject();
        try {
            // The shop id kept statically on AppointmentActivity goes out as DealID, and the
            // chosen slot's transaction id names the slot being booked.
            jsonObject.put("DealID", AppointmentActivity.shop_id);
            jsonObject.put("AppointmentTransID", slotsItems.get(pos).appointment_transID);

            jsonObject.put("AppUserID", SessionManager.newInstance(getActivity(), Codes.LOGIN).getString(Params.USER_ID));
        } catch (JSONException e) {
            new ErrorLog().log("", e.toString());
        }
        Server.fetch(getActivity(), Server.NEW_URL + "Schedule_Appointment", jsonObject, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String url) {
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        Log.e("slot======", "enter");

        // With no answer or a refusal the dialog is closed here, since no bookings reload follows.
        if (response == null) {
            progressDialog.dismiss();
            MessageDialog.showMessageDialog(getActivity(), "No Network");
        }
        else if (!response.success) {
            progressDialog.dismiss();

            MessageDialog.showMessageDialog(getActivity(), "Appointments not found");

        }
        else

        {
            // After a booking, the selection is cleared and the grid is rebuilt in "fixed" mode,
            // whose cells cannot be chosen.
            pos=-1;
            // The first slot's remaining count is set to 0 before the grid is rebuilt from the
            // same slot list.
            slotsItems.get(0).remaining_count=0;



           adapter = new SlotsAdapter(context, slots, slotsItems, "fixed");
            slotsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();


            MessageDialog.showMessageDialog(context,"Appointment is Booked");
            loadMyAppointments();
            Log.e("slot======", "one");
            Log.e("slot======", "two");
        }




    }

    private void loadMyAppointments() {
        // Built as a plain JSONObject, so the request carries only the user id and shop id put
        // below.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AppUserID", SessionManager.newInstance(getActivity(), Codes.LOGIN).getString(Params.USER_ID));
            jsonObject.put("ShopID", AppointmentActivity.shop_id);
        } catch (JSONException e) {
            new ErrorLog().log("", e.toString());
        }
        Server.fetch(context, Server.NEW_URL + "Get_User_Bookings", jsonObject, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String url) {
                handleMyResponse(response);
            }
        });
    }

    private void handleMyResponse(Response response) {
        // Dismissed first on every outcome; after the initial load the dialog was never shown, and
        // dismissing it has no effect.
        progressDialog.dismiss();
        Log.e("slot======", "enter");

        if (response == null) {
            MessageDialog.showMessageDialog(context, "No Network");

        } else if (!response.success) {
            MessageDialog.showMessageDialog(context, "Appointments not found");

        } else {


            Log.e("slot======", "one");
            // Each answer replaces the stored string, and data is read back from the session, so
            // applyBookings parses exactly what was stored.
            sessionManager.addString("appointment", response.data.toString());
            data = sessionManager.getString("appointment");
            applyBookings();
        }
    }

}
