/*
 * Shows slides as a vertical list. Each row has a title and a banner, and tapping the row passes
 * the slide's action, action id and title to HomeActivity.takeAction. Each banner is loaded from
 * banner_url by Picasso, with the decoded banner_thumb as the placeholder while it loads.
 */
package com.beldalia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.datamodel.SlideItem;
import com.beldalia.database.datamodel.SliderItem;
import com.squareup.picasso.Picasso;

public class SlideListAdapter extends BaseAdapter {

    private HomeActivity context;
    private SliderItem list;

    public SlideListAdapter(HomeActivity context, SliderItem list) {
        this.context = context;
        this.list = list;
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

        // A recycled row is reused. The title, click listener and image request are set again for
        // the new position.
        if(view == null) {
            view = View.inflate(context, R.layout.slider_item_for_list, null);
        }

        //set slide item
        final SlideItem item = list.get(position);
        ((TextView)view.findViewById(R.id.slide_item_title)).setText(item.title);
        ImageView banner = ((ImageView)view.findViewById(R.id.slide_item_banner));

        // The listener is set on the slide_item_list view, not on the banner, and it captures this
        // position's item.
        view.findViewById(R.id.slide_item_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.takeAction(item.action, item.action_id,item.title);
            }
        });

        // Failures in setImage are logged and the banner is left unchanged, so one bad slide does
        // not break getView.
        try{
            setImage(banner, item.banner_url, item.banner_thumb);
        }catch (Exception e){
            new ErrorLog().log("SlideListAdapter.getView()",e.toString());
        }

        return view;
    }

    /**
     * banner_thumb is Base64-encoded image data, decoded into the
     * placeholder shown until url loads. A missing or invalid thumbnail is logged and leaves the
     * load without a placeholder.
     */
    private void setImage(ImageView image, String url, String image_blur) throws Exception{

        // Stays null if decoding fails, so Picasso then loads without a placeholder.
        BitmapDrawable background = null;
        try {
            byte[] array = Base64.decode(image_blur, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(array, 0, array.length);
            background = new BitmapDrawable(decodedByte);
        } catch (Exception e) {
            new ErrorLog().log("SlideListAdapter.setImage()", e.toString());
        }

        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
        Picasso.with(context).load(url).placeholder(background).config(Bitmap.Config.RGB_565).into(image);
    }
}
