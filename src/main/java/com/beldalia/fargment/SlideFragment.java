package com.beldalia.fargment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.datamodel.SlideItem;
import com.squareup.picasso.Picasso;

import java.util.regex.Pattern;

/**
 * One banner page of the home slider. Item and context come only from newInstance.
 */
public class SlideFragment extends Fragment {

    private HomeActivity context;
    private View view;
    private SlideItem item;

    public static SlideFragment newInstance(HomeActivity activity, SlideItem item) {
        SlideFragment fragment = new SlideFragment();
        fragment.setData(item);
        fragment.setContext(activity);
        return fragment;
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    public void setData(SlideItem item) {
        this.item = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(view == null) {
            view = inflater.inflate(R.layout.slider_item, container, false);

            TextView title = (TextView) view.findViewById(R.id.slide_item_title);
            title.setText(item.title);
            ImageView banner = (ImageView) view.findViewById(R.id.slide_item_banner);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.takeAction(item.action,item.action_id, item.title);
                }
            });
            // Any failure in setImage, such as an empty url, is logged, and the banner then gets
            // no image because the Picasso load never runs.
            try {
                setImage(banner, item.banner_url, item.banner_thumb);
            } catch (Exception e) {
                new ErrorLog().log("SlideFragment.getView()", e.toString());
            }
        }
        return view;
    }

    // Uses the base64 part after the comma of image_blur as placeholder while url loads
    private void setImage(ImageView image, String url, String image_blur) throws Exception {
        // The comma is matched literally. For "data:image/jpeg;base64,AAAA" index 1 is "AAAA". A
        // thumbnail without a comma, or none, leaves the load without a placeholder.
        BitmapDrawable d = null;
        try {
            byte[] decodestring = Base64.decode(image_blur.split(Pattern.quote(","))[1], Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(decodestring, 0, decodestring.length);
            d = new BitmapDrawable(bm);
        } catch (Exception e) {
            new ErrorLog().log("SlideFragment.setImage()", e.toString());
        }

        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. noFade swaps the
        // placeholder for the image without animation.
        Picasso.with(getContext())
                .load(url)
                .placeholder(d)
                .config(Bitmap.Config.RGB_565)
                .noFade()
                .into(image);
    }
}
