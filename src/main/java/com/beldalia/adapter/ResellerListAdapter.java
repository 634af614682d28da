/*
 * Binds resellers to rows with the shop name, address, first phone number and logo. The backing
 * model can be replaced (setList), extended (appendItem) or emptied (clearList). None of these
 * notify the list, so the caller must call notifyDataSetChanged. getItemAt gives bounds-checked
 * access by position, because getItem returns null.
 */
package com.beldalia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.datamodel.ResellerDataModel;
import com.squareup.picasso.Picasso;

public class ResellerListAdapter extends BaseAdapter {

    private Context context;
    private ResellerDataModel list = null;

    public ResellerListAdapter(Context context, ResellerDataModel list) {
        this.context = context;
        this.list = list;
    }

    public void setList(ResellerDataModel list) {
        this.list = list;
    }

    /**
     * Adds to the current model. It must not be null, which is possible if the constructor or
     * setList was given null.
     */
    public void appendItem(ResellerDataModel.ResellerDataItem item) {
        list.add(item);
    }

    public void clearList() { list.clear(); }

    /**
     * Returns null instead of throwing when the position is out of range. For example, with 3
     * resellers, positions 0 to 2 return items, while -1 and 3 return null.
     */
    public ResellerDataModel.ResellerDataItem getItemAt(int pos) {
        return (pos < 0 || pos >= list.size()) ? null : list.get(pos);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A recycled row is reused, and the three text fields and the logo are set again on every
        // call.
        if(view == null) {
            view = View.inflate(context, R.layout.reseller_list_item, null);
        }

        ResellerDataModel.ResellerDataItem item = list.get(position);

        ((TextView)view.findViewById(R.id.reseller_list_item_shop_name)).setText(item.shop_name);
        ((TextView)view.findViewById(R.id.reseller_list_item_shop_add)).setText(item.shop_address);
        ((TextView)view.findViewById(R.id.reseller_list_item_shop_phone)).setText(item.shop_phone1);

        ImageView logo = ((ImageView)view.findViewById(R.id.reseller_list_item_shop_logo));

        try {
            // An error image is set, but no placeholder, so nothing is specified for the logo
            // while the load is in progress.
            Picasso.with(context).load(item.shop_logo_url).error(R.drawable.jo_placeholder).config(Bitmap.Config.RGB_565).into(logo);
        }catch (Exception e){
            // The shop id is included in the log so a failing logo can be traced to its reseller
            // before the placeholder is shown.
            new ErrorLog().log("ResellerListAdapter.getView(shop= " + item.shop_id + " )",e.toString());
            logo.setImageResource(R.drawable.jo_placeholder);
        }

        return view;
    }
}
