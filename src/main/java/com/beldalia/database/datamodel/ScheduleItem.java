/*
 * Holds one scheduled appointment. The date and appointment id come from the top-level object,
 * while the day, time and transaction id come from the nested object under schedule.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScheduleItem extends ArrayList<SlotItemShedule> {

    public  String date = "";
    public  String appointment_day = "";
    public  String appointment_time =  "";
    public  String action =  "";
    public  String action_id =  "";
    public  int appointment_trans_id = 0;
    public int appointmentID = 0;


    public ScheduleItem(JSONObject jObj){

        if(jObj != null){
            try {
                this.date = jObj.getString("date");
                this.appointmentID = jObj.getInt("appointmentID");
                // Here schedule is read as an object, whereas SlotItem reads it as an array. If it
                // is missing or not an object, the day, time and transaction id keep their
                // defaults, while date and appointmentID stay set.
                JSONObject j  = jObj.getJSONObject("schedule");
                    this.appointment_day = j.getString("AppointmentDay");
                    this.appointment_time = j.getString("AppointmentTime");
                    this.appointment_trans_id = j.getInt("AppointmentTransID");
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("HotDealsDataModel().SlideItem", ex.toString());
            }
        }
    }
}
