/*
 * Parses the hot-deals response into three parts: two SliderItem lists, taken from the objects
 * under Params.FAV_SLIDER_DATA and Params.NEAR_BY_SLIDER_DATA, and a HotSlider list taken from the
 * array under Params.HOT_SLIDER_DATA.
 */
package com.beldalia.database.datamodel;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import org.json.JSONObject;

public class HotDealsDataModel {
    public SliderItem fav_slider_data;
    public SliderItem near_by_slider_data;
    public HotSlider hot_sliders_data;


    public HotDealsDataModel(JSONObject jObj){
        if(jObj != null){
            try{
                // The parts are built in order and stay null until they are assigned, so a missing
                // favourites object leaves all three null.
                fav_slider_data = new SliderItem(
                        jObj.getJSONObject(Params.FAV_SLIDER_DATA)
                );

                near_by_slider_data = new SliderItem(
                        jObj.getJSONObject(Params.NEAR_BY_SLIDER_DATA)
                );

                hot_sliders_data = new HotSlider(
                        jObj.getJSONArray(Params.HOT_SLIDER_DATA)
                );
            }catch(Exception ex){
                ErrorLog el = new ErrorLog();
                el.log("HotDealsDataModel()", ex.toString());
            }
        }
    }
}
