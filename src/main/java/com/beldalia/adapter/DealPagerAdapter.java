package com.beldalia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldalia.activity.HomeActivity;
import com.beldalia.database.datamodel.ShopDataModel;
import com.beldalia.fargment.DealFragment;

import java.util.ArrayList;

/**
 * Shows one DealFragment page per deal of a single shop. All fragments are built in the
 * constructor, so page position equals the deal's index in dealItems.
 */
public class DealPagerAdapter extends FragmentStatePagerAdapter {


    private ArrayList<DealFragment> list = new ArrayList<>();
    private HomeActivity context;
    private ShopDataModel shopDataModel;

    public DealPagerAdapter(FragmentManager fm, HomeActivity context, ShopDataModel shopDataModel) {
        super(fm);
        this.context = context;
        this.shopDataModel = shopDataModel;
        for(int i=0; i<  shopDataModel.dealItems.size(); i++) {
            list.add(DealFragment.newInstance(context,shopDataModel,i));
        }
    }

    /**
     * Linear search by deal_id that returns the pager position of the matching deal, or -1 when no
     * deal matches.
     */
    public int getDealFragId(String did){
        for(int i=0; i<  shopDataModel.dealItems.size(); i++) {

            if(shopDataModel.dealItems.get(i).deal_id.equals(did)) return i;

        }

        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String title = shopDataModel.dealItems.get(position).deal_name;
        // Titles longer than 15 characters keep their first 15 characters plus "...". For example,
        // a 20-character name becomes 18 characters.
        if(title.length() > 15)
            title = title.substring(0,15) + "...";

        return title;
    }

}
