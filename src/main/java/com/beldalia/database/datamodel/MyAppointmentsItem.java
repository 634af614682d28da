/*
 * Holds one booked appointment, read from a JSON object with literal key names instead of Params
 * constants. The date, shop, booking date, upcoming flag and time are kept as strings, and the
 * transaction id is kept as an int.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyAppointmentsItem extends ArrayList<SlotItemShedule> {

    public  String date = "";
    public String deal_name =  "";
    public String shop_name =  "";
    public  String appointment_time =  "";
    public  String action =  "";
    public  String book_date =  "";
    public  String is_upcoming =  "";
    public  int appointment_trans_id = 0;
    public int appointmentID = 0;

    public MyAppointmentsItem(JSONObject jObj)
    {
        if(jObj != null){
            try {
              this.date = jObj.getString("AppointmentDate");
                this.shop_name = jObj.getString("ShopName");
                this.book_date = jObj.getString("BookedOnDate");
                this.is_upcoming = jObj.getString("IsUpComingAppointment");
                this.appointment_time = jObj.getString("AppointmentTime");
                // getInt fails if this key is missing or its value is not a number; the id then
                // stays 0, while the strings read earlier stay set.
                this.appointment_trans_id = jObj.getInt("AppointmentTransId");
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("HotDealsDataModel().SlideItem", ex.toString());
            }
        }
    }
}
