/*
 * Pages through slides from a SliderItem, creating a new SlideFragment for the element at the
 * requested position each time getItem is called.
 */
package com.beldalia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldalia.activity.HomeActivity;
import com.beldalia.database.datamodel.SliderItem;
import com.beldalia.fargment.SlideFragment;

public class HotSliderPagerAdapter extends FragmentStatePagerAdapter {

    private SliderItem list;
    private HomeActivity context;

    public HotSliderPagerAdapter(FragmentManager manager, HomeActivity context, SliderItem list) {
        super(manager);
        this.context = context;
        this.list = list;
    }

    /**
     * Replaces the model without notifying the pager; getCount follows the new list once the pager
     * asks again.
     */
    public void setSliderItem(SliderItem list) {
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return SlideFragment.newInstance(context, list.get(position));
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
