/*
 * Turns the array under Params.NOTIFICATIONS into a list of NotificationItem objects in array
 * order; a null argument leaves the list empty.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDataModel extends ArrayList<NotificationItem> {
    public NotificationDataModel(JSONObject jObj) {
        if(jObj != null){
            try{
                JSONArray jArray = jObj.getJSONArray(Params.NOTIFICATIONS);
                for(int i=0; i<jArray.length(); i++){
                    NotificationItem item = new NotificationItem(
                            jArray.getJSONObject(i)
                    );
                    add(item);
                }

            }catch(JSONException ex){
                ErrorLog el = new ErrorLog();
                el.log("", ex.toString());
            }
        }
    }
}
