/*
 * Feeds a ViewPager with slides that are all built in advance. setSliderItem inflates one view per
 * slide, sets its title, banner click action and image request, and keeps the views in order.
 * instantiateItem and destroyItem only attach and detach those stored views, and isViewFromObject
 * matches them by identity.
 */
package com.beldalia.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.datamodel.SlideItem;
import com.beldalia.database.datamodel.SliderItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SliderPagerAdapter extends PagerAdapter{

    private HomeActivity context;
    /**
     * Each slide view is inflated once and reused whenever the pager shows its page again.
     */
    private ArrayList<ViewGroup> slideList = new ArrayList<>();

    public SliderPagerAdapter(HomeActivity context, SliderItem item) {
        this.context = context;
        setSliderItem(item);
    }

    /**
     * Replaces every slide. It does not call notifyDataSetChanged, so after the constructor the
     * caller must notify the pager. items must be non-null.
     */
    public void setSliderItem(SliderItem items){
        slideList.clear();

        for(final SlideItem item: items){

            ViewGroup slide = (ViewGroup) View.inflate(context, R.layout.slider_item, null);

            ((TextView)slide.findViewById(R.id.slide_item_title)).setText(item.title);
            ImageView banner = ((ImageView)slide.findViewById(R.id.slide_item_banner));
            // The listener is set on the banner only, so a tap on the title does not trigger the
            // action.
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.takeAction(item.action, item.action_id,item.title);
                }
            });

            // An image failure is logged, and the slide is still added below, so the page count
            // always matches the item count.
            try {
                setImage(banner, item.banner_url, item.banner_thumb);
            }catch (Exception e){
                new ErrorLog().log("SliderPagerAdapter.setSliderItem()", e.toString());
            }

            slideList.add(slide);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The same stored view is added and returned, which lets isViewFromObject match it by
        // identity. It must not have a parent at this point, so destroyItem has to detach it
        // first.
        container.addView(slideList.get(position));
        return slideList.get(position);
    }

    @Override
    public void destroyItem(final ViewGroup container, int position, Object object) {

        // The view is only detached, not discarded, so it can be added again for the same
        // position.
        container.removeView((View) object);

    }

    @Override
    public int getCount() {
        return slideList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    /**
     * Unlike SlideListAdapter.setImage, a thumbnail that fails to decode throws out of this method
     * before Picasso is called. The banner then gets no request at all, and setSliderItem logs the
     * error. noFade shows the loaded image without cross-fading from the placeholder.
     */
    private void setImage(ImageView image, String url, String image_blur) throws Exception{

        byte[] array = Base64.decode(image_blur, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(array, 0, array.length);
        BitmapDrawable background = new BitmapDrawable(decodedByte);

        Picasso.with(context).load(url).placeholder(background).config(Bitmap.Config.RGB_565).noFade().into(image);
    }
}
