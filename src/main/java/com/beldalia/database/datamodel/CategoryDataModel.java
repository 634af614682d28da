/*
 * Turns the array under Params.CAT_DATA into a list of CategoryItem objects in array order; a null
 * argument leaves the list empty.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryDataModel extends  ArrayList<CategoryItem> {

    public CategoryDataModel(JSONObject jObj) {
        if(jObj != null){
            try{
                JSONArray jArray = jObj.getJSONArray(Params.CAT_DATA);
                for (int i = 0; i < jArray.length(); i++) {
                    CategoryItem item = new CategoryItem(
                            jArray.getJSONObject(i)
                    );
                    add(item);
                }
            }catch(Exception ex){
                // A missing key or a non-object element ends the loop here, but items added so far
                // stay, so the list holds only a prefix of the array.
                ErrorLog el = new ErrorLog();
                el.log("CategoryDataModel()", ex.toString());
            }
        }
    }
}
