/*
 * Parses one titled slider: the title goes into slider_title, and each object in the Params.DATA
 * array becomes a SlideItem in this list, in array order.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SliderItem extends ArrayList<SlideItem> {

    public String slider_title = "";

    public SliderItem(JSONObject jObj){
        if(jObj != null){
            try{
                this.slider_title = jObj.getString(Params.TITLE);
                // The title is read first, so a missing title key leaves the list empty even when
                // the data array is present.
                JSONArray jArray = jObj.getJSONArray(Params.DATA);
                for(int i=0; i<jArray.length(); i++){
                    SlideItem slide_item = new SlideItem(
                            jArray.getJSONObject(i)
                    );
                    add(slide_item);
                }
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("SliderItem.SliderItem", ex.toString());
            }
        }
    }
}
