/*
 * Turns the array under Params.DEALS into a list of DealItem objects in array order; a null
 * argument leaves the list empty.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsDataModel extends ArrayList<DealItem> {
    public DealsDataModel(JSONObject jobj){
        if(jobj != null){
            try{
                JSONArray jArray = jobj.getJSONArray(Params.DEALS);
                for(int i=0; i<jArray.length(); i++){
                    // DealItem handles its own errors, so an element with missing keys is still
                    // added with partial data; only a non-object element ends this loop.
                    DealItem item = new DealItem(
                            jArray.getJSONObject(i)
                    );
                    add(item);
                }
            }catch(JSONException ex){
                ErrorLog el = new ErrorLog();
                el.log("DealsDataModel()", ex.toString());
            }
        }
    }
}
