/*
 * Holds one day of bookable slots. The date and appointment id come from the object, and each
 * element of the schedule array becomes a SlotItemShedule in this list, in array order.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlotItem extends ArrayList<SlotItemShedule> {

    public String date = "";
    public String banner_thumb = "";
    public String banner_url = "";
    public String action = "";
    public String action_id = "";
    public int appointmentID = 0;


    public SlotItem(JSONObject jObj) {
        if (jObj != null) {
            try {
                this.date = jObj.getString("date");
                this.appointmentID = jObj.getInt("appointmentID");
                // Here schedule is read as an array; if it is missing, the list stays empty, but
                // date and appointmentID keep the values already read.
                JSONArray j  = jObj.getJSONArray("schedule");
                if(j.length() > 0) {
                    for (int i = 0; i < j.length(); i++) {
                        add(new SlotItemShedule(j.getJSONObject(i)));
                    }
                }
            } catch (Exception ex) {
                ErrorLog el = new ErrorLog();
                el.log("HotDealsDataModel().SlideItem", ex.toString());
            }
        }
    }
}
