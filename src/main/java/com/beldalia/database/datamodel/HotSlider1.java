/*
 * Turns a JSON array of slide objects into a list of SlideItem entries, one per element in array
 * order, without the titled SliderItem wrapper that HotSlider uses.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;

import java.util.ArrayList;

import org.json.JSONArray;

public class HotSlider1 extends ArrayList<SlideItem> {

    public HotSlider1(JSONArray jArray){
        if(jArray != null){
            try{
                for(int i=0; i<jArray.length(); i++ ){
                    SlideItem item = new SlideItem(
                            jArray.getJSONObject(i));
                    add(item);
                }
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("HotSlider.HotSlider", ex.toString());
            }
        }
    }
}
