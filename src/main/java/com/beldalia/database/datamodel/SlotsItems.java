/*
 * Parses a shop's slot listing: the shop id comes from shop_id, and each object in the details
 * array becomes a SlotItem holding one day of slots, in array order.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlotsItems {

    public int shop_id = 0;
    public ArrayList<SlotItem> items = new ArrayList<SlotItem>();

    public SlotsItems(JSONObject jObj){
        if(jObj != null){
            try{
                // shop_id is read with getInt; if that read fails, items stays empty.
                this.shop_id   = jObj.getInt("shop_id");
                JSONArray j = jObj.getJSONArray("details");
                for(int i=0; i<j.length(); i++){
                    items.add(new SlotItem((j.getJSONObject(i))));
                }
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("SliderItem.SliderItem", ex.toString());
            }
        }
    }
}
