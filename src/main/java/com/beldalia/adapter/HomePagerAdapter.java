package com.beldalia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.beldalia.activity.HomeActivity;
import com.beldalia.fargment.FavFragment;
import com.beldalia.fargment.HomeFragment;
import com.beldalia.fargment.HotDealFragment;
import com.beldalia.fargment.NearByFragment;

/**
 * Drives a pager with three fixed tabs: favorites, popular deals and local deals. Each fragment is
 * created on the first getItem for its position and cached in a field, so later calls return the
 * same instance. onBackPressed and resume act on those cached fragments.
 */
public class HomePagerAdapter extends FragmentStatePagerAdapter {


    private HomeFragment parent;
    private FavFragment favFragment;
    private HotDealFragment hotDealFragment;
    private NearByFragment nearByFragment;

    private HomeActivity context;

    public HomePagerAdapter(FragmentManager fm, HomeActivity context,HomeFragment parent) {
        super(fm);
        this.context = context;
        this.parent = parent;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 match no case and return null.
        Fragment fr = null;
        switch (position) {
            case 0:
                if(favFragment == null)favFragment = FavFragment.newInstance(context,parent);
                fr =  favFragment;
                break;
            case 1:
                if(hotDealFragment == null)hotDealFragment = HotDealFragment.newInstance(context,parent);
                fr = hotDealFragment;
                break;
            case 2:
                if(nearByFragment== null)nearByFragment= NearByFragment.newInstance(context,parent);
                fr = nearByFragment;
                break;
            default:
                break;
        }
        return fr;

    }

    /**
     * Sends the back press to the fragment of the given tab; that tab's getItem must already have
     * run, since the field is null until then. Any other index returns false.
     */
    public boolean onBackPressed(int current) {
        if (current == 0) {
            return favFragment.onBackPressed();
        } else if (current == 1) {
            return hotDealFragment.onBackPressed();
        } else if (current == 2) {
            return nearByFragment.onBackPressed();
        }
        return false;
    }

    /**
     * Only the favorites tab is refreshed, by calling its onResume directly. Any exception is
     * printed and not passed on.
     */
    public void  resume(){
        Log.e("check=====","hp");
        if(favFragment!= null){
            Log.e("check=====","hpi");
            try {
                favFragment.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the cases in getItem and getPageTitle.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        CharSequence sequence;

        switch (position) {
            case 0:
                sequence = "My Favorites"  ;
                break;
            case 1:
                sequence = "Popular Deals"  ;
                break;

            case 2:
                sequence = "Local Deals"  ;
                break;

            default:
                // Positions past the three tabs fall back to the base class title.
                sequence = super.getPageTitle(position);
                break;
        }
        return sequence;
    }


}
