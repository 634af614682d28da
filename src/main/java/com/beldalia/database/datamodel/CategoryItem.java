/*
 * Parses one category and, recursively, its subcategories from a JSON object. Each entry of the
 * Params.SUB_CAT array becomes another CategoryItem built by this same constructor, so the depth
 * of the tree follows the JSON nesting.
 */
package com.beldalia.database.datamodel;

import android.util.Log;

import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryItem{

    public String cat_id = "";
    public String cat_name = "";
    public String parent_id = "8";
    public String cat_banner_url = "";
    public String cat_icon_url = "";
    public ArrayList<CategoryItem> sub_categories = new ArrayList<>();


    public CategoryItem(JSONObject obj) {
        if (obj != null) {
            try {
                // Fields are read in order, so if a key is missing, the fields read before it keep
                // their parsed values and the rest keep their defaults.
                this.cat_id = obj.getString(Params.CAT_ID);
                this.cat_name = obj.getString(Params.CAT_NAME);
                this.parent_id = obj.getString(Params.PARENT_ID);
                this.cat_banner_url = obj.getString(Params.CAT_BANNER_URL);
                this.cat_icon_url = obj.getString(Params.CAT_ICON_URL);

                Log.e("array","enter");
                JSONArray array = obj.getJSONArray(Params.SUB_CAT);
                Log.e("array",array.toString() + "    "+array.length());
                for (int i = 0; i < array.length(); i++) {
                    // Each child catches its own errors, so a child with missing keys is still
                    // added with partial data; only a non-object element ends this loop.
                    sub_categories.add(new CategoryItem(array.getJSONObject(i)));
                }

            } catch (Exception e) {
                ErrorLog el = new ErrorLog();
                el.log("CategoryItem()", e.toString());
            }
        }
    }
}
