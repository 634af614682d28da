/*
 * Builds every slide view up front in setSliderItem, so the pages are those prebuilt views, added
 * to and removed from the pager's container. Each view is returned as its own page key, so
 * isViewFromObject only needs an identity check.
 */
package com.beldalia.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.datamodel.SlideItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HotSliderPagerAdapterList extends PagerAdapter {


    private HomeActivity context;
    private ArrayList<ViewGroup> slideList = new ArrayList<>();

    public HotSliderPagerAdapterList(HomeActivity context, ArrayList<SlideItem> items) {
        this.context = context;
        setSliderItem(items);
    }

    public void setSliderItem(ArrayList<SlideItem> items) {

        // Drops views from any earlier list; notifyDataSetChanged is not called here.
        slideList.clear();
        for (final SlideItem item: items) {

            ViewGroup view = (ViewGroup) View.inflate(context, R.layout.slider_item, null);
            ((TextView) view.findViewById(R.id.slide_item_title)).setText(item.title);
            ImageView banner = (ImageView) view.findViewById(R.id.slide_item_banner);
            // A banner tap passes the slide's action, action_id and title to the HomeActivity.
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.takeAction(item.action,item.action_id,item.title);
                }
            });
            // A failure while starting the image load is logged, and the slide is still added
            // without its image.
            try {
                setImage(banner,item.banner_url,item.banner_thumb);
            } catch (Exception e) {
                new ErrorLog().log("SliderPagerAdapter.setSliderItem()", e.toString());
            }

            slideList.add(view);
        }


    }


    /**
     * Loads the banner with a placeholder and no fade-in; RGB_565 halves memory per pixel compared
     * with ARGB_8888.
     */
    private void setImage(final ImageView image, final String url, final String image_blur) throws Exception {
        Picasso.with(context)
                .load(url)
                .placeholder(R.drawable.jo_placeholder)
                .config(Bitmap.Config.RGB_565)
                .noFade()
               .into(image);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view must not already have a parent when added here, or addView throws; destroyItem
        // removes it so the same view can be added again later.
        container.addView(slideList.get(position));
        return slideList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return slideList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
