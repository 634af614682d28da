/*
 * Parses one shop's details and its deals from a JSON object. Contact and descriptive fields are
 * strings, the coordinates are doubles and the appointment flag is an int. Each element of the
 * Params.DEAL_DATA array becomes a ShopDealItem in dealItems, in array order.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopDataModel {

    public String shop_id = "";
    public String shop_name = "";
    public String shop_description = "";
    public String shop_address = "";
    public String shop_phone1 = "";
    public String shop_phone2 = "";
    public String shop_phone3 = "";
    public double  shop_latitude = 0.0;
    public double shop_longitude = 0.0;
    public String shop_rating = "";
    public String shop_logo_url = "";
    public ArrayList<ShopDealItem> dealItems = new ArrayList<>();
    /**
     * is_appointment is read with getInt and stays 0 if reading stops before it.
     */
    public int is_appointment;

    public ShopDataModel(JSONObject jobj){
        if(jobj != null){
            try{
                this.shop_id = jobj.getString(Params.SHOP_ID);
                this.shop_name = jobj.getString(Params.SHOP_NAME);
                this.shop_description = jobj.getString(Params.SHOP_DESC);
                this.shop_address = jobj.getString(Params.SHOP_ADDRESS);
                this.shop_phone1 = jobj.getString(Params.SHOP_PHONE1);
                this.shop_phone2 = jobj.getString(Params.SHOP_PHONE2);
                this.shop_phone3 = jobj.getString(Params.SHOP_PHONE3);
                this.shop_latitude = jobj.getDouble(Params.SHOP_LATITUDE);
                this.shop_longitude = jobj.getDouble(Params.SHOP_LONGITUDE);
                this.shop_rating = jobj.getString(Params.SHOP_RATING);
                this.shop_logo_url = jobj.getString(Params.SHOP_LOGO_URL);
                // All scalar fields are read before the deals, so any missing key above leaves
                // dealItems empty.
                this.is_appointment = jobj.getInt(Params.IS_APPOINTMENT);

                JSONArray array = jobj.getJSONArray(Params.DEAL_DATA);
                for(int i=0; i<array.length(); i++){
                    // Each ShopDealItem catches its own errors, so a deal with missing keys is
                    // still added; a non-object element ends the loop, and earlier deals are kept.
                    dealItems.add(new ShopDealItem(array.getJSONObject(i)));
                }
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("ShopDataModel()", ex.toString());
            }
        }
    }
}
