/*
 * Parses one deal of a shop: first its scalar fields, then three arrays in order. These are
 * thumbnail URLs, full banner URLs and attribute objects, and the attribute objects are turned
 * into ShopDealItemAtt entries.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopDealItem {

    public String deal_id = "";
    public String deal_name = "";
    public String deal_discount_min = "";
    public String deal_discount_max = "";
    public String deal_description = "";
    public String deal_status = "";
    public String deal_discount = "";
    /**
     * banner_thumbs and banner_urls are filled separately from two arrays, so index i in one
     * matches index i in the other only if the JSON lists them in the same order.
     */
    public ArrayList<String> banner_thumbs = new ArrayList<>();
    public ArrayList<String> banner_urls = new ArrayList<>();
    public ArrayList<ShopDealItemAtt> atts = new ArrayList<>();
    public boolean isExpired;


    public ShopDealItem(JSONObject obj){
        if(obj != null){
            try{
                this.deal_id = obj.getString(Params.DEAL_ID);
                this.deal_name = obj.getString(Params.DEAL_NAME);
                this.deal_discount_min = obj.getString(Params.DEAL_DISCOUNT_MIN);
                this.deal_discount_max = obj.getString(Params.DEAL_DISCOUNT_MAX);
                this.deal_description = obj.getString(Params.DEAL_DESCRIPTION);
                this.deal_status = obj.getString(Params.DEAL_STATUS);
                this.deal_discount = obj.getString(Params.DEAL_DISCOUNT);
                // A missing scalar key stops the block here, leaving isExpired false and all three
                // lists empty.
                this.isExpired = obj.getBoolean(Params.IS_EXPIRED);

                JSONArray array = obj.getJSONArray(Params.BANNER_THUMBS);
                for(int i=0; i<array.length(); i++){
                    this.banner_thumbs.add(array.getString(i));
                }

                // The same array variable is reused for each list; a missing Params.BANNERS key
                // keeps the thumbnails already read but leaves banner_urls and atts empty.
                array = obj.getJSONArray(Params.BANNERS);
                for(int i = 0; i<array.length(); i++){
                    this.banner_urls.add(array.getString(i));
                }

                array = obj.getJSONArray(Params.DEAL_ATTS);
                for(int i=0; i<array.length(); i++){
                    this.atts.add(new ShopDealItemAtt(array.getJSONObject(i)));
                }
            }catch (Exception e){
                ErrorLog el = new ErrorLog();
                el.log("ShopDealItem()", e.toString());
            }
        }

    }
}
