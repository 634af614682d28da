/*
 * Turns the array under Params.RESELLERS into a list of reseller shops in array order, each parsed
 * from one array element by the nested ResellerDataItem class. A null argument leaves the list
 * empty, and a JSONException partway through the loop keeps the shops already added.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResellerDataModel extends ArrayList<ResellerDataModel.ResellerDataItem>{

    public ResellerDataModel(JSONObject jObj) {
        if(jObj != null){
            try{
                JSONArray jArray = jObj.getJSONArray(Params.RESELLERS);
                for(int i = 0; i<jArray.length(); i++){
                    ResellerDataItem item = new ResellerDataItem(
                            jArray.getJSONObject(i)
                    );
                    add(item);
                }
            }catch(JSONException ex){
                ErrorLog el = new ErrorLog();
                el.log("ResellerDataModel()", ex.toString());
            }
        }
    }

    /**
     * ResellerDataItem is an inner, non-static class. Each instance therefore keeps a reference to
     * its enclosing ResellerDataModel and can only be created through one, as the constructor
     * above does with an implicit this.
     */
    public class ResellerDataItem{
        public String shop_id = "";
        public String shop_name = "";
        public String shop_address = "";
        public String shop_phone1 = "";
        public String shop_phone2 = "";
        public String shop_phone3 = "";
        public String shop_logo_url = "";
        public double shop_latitude = 0.0;
        public double shop_longitude = 0.0;

        /**
         * There is no null check here: a null object throws NullPointerException, which is caught
         * below, so every field keeps its default.
         */
        public ResellerDataItem(JSONObject jObj){
            try{
                this.shop_id = jObj.getString(Params.SHOP_ID);
                this.shop_name = jObj.getString(Params.SHOP_NAME);
                this.shop_address = jObj.getString(Params.SHOP_ADDRESS);
                this.shop_phone1 = jObj.getString(Params.SHOP_PHONE1);
                this.shop_phone2 = jObj.getString(Params.SHOP_PHONE2);
                this.shop_phone3 = jObj.getString(Params.SHOP_PHONE3);
                this.shop_logo_url = jObj.getString(Params.SHOP_LOGO_URL);
                // Coordinates are read as doubles; they stay 0.0 if their key is missing or if an
                // earlier read fails.
                this.shop_latitude = jObj.getDouble(Params.SHOP_LATITUDE);
                this.shop_longitude = jObj.getDouble(Params.SHOP_LONGITUDE);
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("ResellerDataItem()", ex.toString());
            }
        }
    }
}
