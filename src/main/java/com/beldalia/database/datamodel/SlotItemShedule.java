/*
 * Holds one time slot: its booking count, remaining count, start time string and transaction id,
 * read from a JSON object with literal keys.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import org.json.JSONObject;

public class SlotItemShedule {

    public int booking_count = 0;
    public int remaining_count = 0;
    public String start_time = "";
    public int appointment_transID = 0;

    public SlotItemShedule(JSONObject jObj){
        if(jObj != null){
            try{

                // The counts are read first, so if either is missing or not a number, start_time
                // and appointment_transID also keep their defaults.
                this.booking_count = jObj.getInt("BookingCount");
                this.remaining_count = jObj.getInt("RemainingCount");
                this.start_time = jObj.getString("StartTime");
                this.appointment_transID = jObj.getInt("AppointmentTransID");
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("HotDealsDataModel().SlideItem", ex.toString());
            }
        }
    }
}
