/*
 * Holds one deal together with its shop's details, copied from a JSON object under the Params
 * keys. Every value except the expiry flag is read with getString, so the discounts, rating and
 * row number are kept as strings.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import org.json.JSONObject;

public class DealItem {
    public String shop_id = "";
    public String shop_name = "";
    public String shop_rating = "";
    public String shop_logo_url = "";
    public String deal_id = "";
    public String deal_status = "";
    public String deal_name = "";
    public String deal_discount = "";
    public String deal_discount_min = "";
    public String deal_discount_max = "";
    public String more_deals = "";
    public String row_no = "";
    public boolean isExpired;

    /**
     * There is no null check here: a null object throws NullPointerException, which the catch
     * below logs, so every field keeps its default.
     */
    public DealItem(JSONObject obj){
        try{
            this.deal_id = obj.getString(Params.DEAL_ID);
            this.deal_status = obj.getString(Params.DEAL_STATUS);
            this.deal_name = obj.getString(Params.DEAL_NAME);
            this.deal_discount = obj.getString(Params.DEAL_DISCOUNT);
            this.deal_discount_min = obj.getString(Params.DEAL_DISCOUNT_MIN);
            this.deal_discount_max = obj.getString(Params.DEAL_DISCOUNT_MAX);
            this.shop_id = obj.getString(Params.SHOP_ID);
            this.shop_name = obj.getString(Params.SHOP_NAME);
            this.shop_rating = obj.getString(Params.SHOP_RATING);
            this.shop_logo_url = obj.getString(Params.SHOP_LOGO_URL);
            this.more_deals = obj.getString(Params.MORE_DEALS);
            this.row_no = obj.getString(Params.ROW_NUMBER);
            // isExpired is read last, so it stays false whenever any earlier key is missing,
            // because the first failure ends the block.
            this.isExpired = obj.getBoolean(Params.IS_EXPIRED);
        }catch(Exception ex){
            ErrorLog el = new ErrorLog();
            el.log("DealItem()", ex.toString());
        }
    }
}
