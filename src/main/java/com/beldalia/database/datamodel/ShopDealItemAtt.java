/*
 * Holds one title and description pair attached to a deal, read as strings from a JSON object;
 * both stay empty if the object is null.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import org.json.JSONObject;

public class ShopDealItemAtt {

    public String title = "";
    public String description = "";

    public ShopDealItemAtt(JSONObject obj){
        if(obj != null){
            try{
               this.title = obj.getString(Params.TITLE);
                this.description = obj.getString(Params.DESCRIPTION);
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("ShopDataItemAtt()", ex.toString());
            }
        }
    }
}
