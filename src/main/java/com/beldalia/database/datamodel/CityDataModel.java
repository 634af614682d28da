/*
 * Turns the array under Params.CITY into a list of CityItem objects in array order; a null
 * argument leaves the list empty.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityDataModel extends ArrayList<CityItem> {

    public CityDataModel(JSONObject jObj){
        if(jObj != null){
            try{
                JSONArray jArray = jObj.getJSONArray(Params.CITY);
                for(int i=0; i<jArray.length(); i++ ){
                    CityItem item = new CityItem(
                            jArray.getJSONObject(i)
                    );
                    add(item);
                }
            }catch (JSONException e){
                ErrorLog el = new ErrorLog();
                el.log("CityDataModel()", e.toString());
            }
        }
    }
}
