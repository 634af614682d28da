/*
 * Turns a JSON array of slider objects into a list of SliderItem entries, one per element in array
 * order; a null array leaves the list empty.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import java.util.ArrayList;

import org.json.JSONArray;

public class HotSlider extends ArrayList<SliderItem> {

    public HotSlider(JSONArray jArray){
        if(jArray != null){
            try{
                for(int i=0; i<jArray.length(); i++){
                    SliderItem slider_item = new SliderItem(
                            jArray.getJSONObject(i)
                    );
                    add(slider_item);
                }
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("HotSlider.HotSlider", ex.toString());
            }
        }
    }
}
