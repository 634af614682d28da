/*
 * Holds one slide's title, thumbnail URL and full banner URL, plus an action and an action id, all
 * read as strings from a JSON object under Params keys.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import org.json.JSONObject;

/**
 * A missing title key also leaves description empty, because the title is read first.
 */
public class SlideItem {

    public String   title = "";
    public String   banner_thumb = "";
    public String   banner_url = "";
    public String   action = "";
    public String   action_id = "";

    public SlideItem(JSONObject jObj){
        if(jObj != null){
            try{
                this.title = jObj.getString(Params.TITLE);
                this.banner_thumb = jObj.getString(Params.BANNER_THUMB);
                // banner_url is read from the Params.SLIDER_URL key, not from a key named like the
                // field.
                this.banner_url = jObj.getString(Params.SLIDER_URL);
                this.action = jObj.getString(Params.ACTION);
                this.action_id = jObj.getString(Params.ACTION_ID);
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("HotDealsDataModel().SlideItem", ex.toString());
            }
        }
    }
}
