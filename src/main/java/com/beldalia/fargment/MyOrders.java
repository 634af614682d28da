/*
 * Shows the user's orders as pages in a ViewPager with a sliding tab strip. onCreateView only
 * finds the pager and tab strip, and onViewCreated styles the strip. Each onResume builds a fresh
 * MyOrdersAdapter on the child fragment manager and hands it to the pager through an AsyncTask.
 */
package com.beldalia.fargment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.MyOrdersAdapter;
import com.beldalia.view.SlidingTabLayout;

public class MyOrders extends Fragment {
    private HomeActivity context;
    private SlidingTabLayout tabLayout;
    private ViewPager pager;
    private MyOrdersAdapter adapter;
    private View view;
    int count=0;

    public static MyOrders newInstance(HomeActivity context) {
        MyOrders fragment = new MyOrders();
        fragment.setContext(context);
        return fragment;
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_orders, container, false);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.frag_order_tab_layout);
        pager = (ViewPager) view.findViewById(R.id.frag_order_pager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is made on every resume, so the pages are rebuilt each time the screen
        // returns.
        adapter = new MyOrdersAdapter(getChildFragmentManager(), context, this);
        new AdapterApplyTask().execute();
        if(count!=0){
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.orange));
    }


    /**
     * Does no background work; onPostExecute then runs on the main thread and applies the adapter
     * after onResume has returned.
     */
    private class AdapterApplyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            count=1;
            // pager is null until onCreateView has run.
            if (pager != null) {
                pager.setAdapter(adapter);
                tabLayout.setViewPager(pager);
                // Keeps one page on each side of the current one alive.
                pager.setOffscreenPageLimit(1);
            }
        }
    }
}
