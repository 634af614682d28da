/*
 * Supplies the two tabs of a pager: a deals page at position 0 and an appointments page at
 * position 1. Each fragment is created on first request and cached in a field, so later getItem
 * calls return the same instance. resume lets the owner re-run the deals fragment's onResume, but
 * only once that fragment exists.
 */
package com.beldalia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.beldalia.activity.HomeActivity;
import com.beldalia.fargment.MyAppointmentsFragment;
import com.beldalia.fargment.MyDealsFragment;
import com.beldalia.fargment.MyOrders;

public class MyOrdersAdapter extends FragmentStatePagerAdapter {

    private HomeActivity context;
    private MyDealsFragment dealFragment;
    private MyAppointmentsFragment appointmentsFragment;
    private MyOrders parent;

    public MyOrdersAdapter(FragmentManager fragmentManager, HomeActivity context, MyOrders parent) {
        super(fragmentManager);
        this.context = context;
        this.parent = parent;
    }

    @Override
    public Fragment getItem(int position) {

        // Positions other than 0 and 1 return null. getCount keeps the pager within those two
        // positions.
        switch (position){
            case 0:
                // The fragment is created lazily with the activity as its context and reused
                // afterwards. resume relies on this field holding the live deals fragment.
                if(dealFragment == null)
                    dealFragment = MyDealsFragment.newInstance(context);

                return dealFragment;
            case 1:
                if(appointmentsFragment == null)
                    appointmentsFragment = MyAppointmentsFragment.newInstance(context);

                return appointmentsFragment;


        }

        return null;
    }

    /**
     * Re-triggers the deals fragment's onResume, for example so it reloads its data. It does
     * nothing before getItem(0) has run. Any exception is printed instead of thrown, so the caller
     * never fails because of it.
     */
    public void resume(){

        Log.e("check=====","hp");
        if(dealFragment != null) {
            Log.e("check=====","hpi");
            try {
                dealFragment.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position){
            case 0:
                return "Deals";
            case 1:
                return "Appointments";
        }

        // Any position other than the two tabs falls back to PagerAdapter's default title, which
        // is null.
        return super.getPageTitle(position);
    }
}
