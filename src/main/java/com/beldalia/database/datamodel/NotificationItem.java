/*
 * Holds one notification's id, title, text, action, action id and image URL, all read as strings
 * from a JSON object under Params keys.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {
    public String id = "";
    public String title = "";
    public String text = "";
    public String action = "";
    public String action_id = "";
    public String image_url = "";
    public String time = "";


    public NotificationItem(JSONObject jObj){
        if(jObj != null){
            try{
                this.id = jObj.getString(Params.ID);
                this.title = jObj.getString(Params.TITLE);
                this.text = jObj.getString(Params.TEXT);
                // If the action key is missing, action_id and image_url also stay empty, because
                // reading stops at the first failure.
                this.action = jObj.getString(Params.ACTION);
                this.action_id = jObj.getString(Params.ACTION_ID);
                this.image_url = jObj.getString(Params.IMAGE_URL);
            }catch(JSONException ex){
                ErrorLog el = new ErrorLog();
                el.log("NotificationItem()", ex.toString());
            }
        }
    }
}
