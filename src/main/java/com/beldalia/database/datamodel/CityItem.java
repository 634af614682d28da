/*
 * Reads a city's id and name strings from a JSON object; both stay empty if the object is null.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import org.json.JSONException;
import org.json.JSONObject;

public class CityItem {

    public String city_id = "";
    public String city_name = "";

    public CityItem(JSONObject obj){
        if(obj != null){
            try{
                // If the id key is missing, the name is not read either, so both stay empty.
                this.city_id = obj.getString(Params.CITY_ID);
                this.city_name = obj.getString(Params.CITY_NAME);
            }catch (JSONException e){
                ErrorLog el = new ErrorLog();
                el.log("CityItem()", e.toString());
            }
        }
    }
}
