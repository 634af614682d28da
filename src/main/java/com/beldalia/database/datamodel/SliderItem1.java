/*
 * Builds a list of SlideItem entries from the array under the literal key hot_slider_data, one per
 * element in array order; a null argument leaves the list empty.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SliderItem1 extends ArrayList<SlideItem> {

    public String slider_title = "";

    public SliderItem1(JSONObject jObj){
        if(jObj != null){
            try{
                JSONArray jArray = jObj.getJSONArray("hot_slider_data");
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
