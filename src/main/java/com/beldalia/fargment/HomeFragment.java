/*
 * Hosts the home screen's tabbed pager, built from HomePagerAdapter, with a SlidingTabLayout strip
 * above it. It is the listener for the hot-deal, nearby and favourite fragments. When one of them
 * goes full screen it hides the toolbar and tab strip, and it restores them afterwards. Back
 * presses are routed through the adapter to the current tab, and onResume is forwarded to the
 * adapter.
 */
package com.beldalia.fargment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.HomePagerAdapter;
import com.beldalia.database.BioData;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;
import com.beldalia.view.SlidingTabLayout;

public class HomeFragment extends Fragment implements HotDealFragment.HotDealFragmentEventListener,NearByFragment.NearByFragmentEventListener, FavFragment.FavFragmentEventListener {

    private View view;

    /**
     * Created once, with this fragment as the event listener for the child tabs.
     */
    private HomePagerAdapter adapter;

    private HomeActivity context;

    public static HomeFragment newInstance(HomeActivity context) {
        HomeFragment fragment = new HomeFragment();
        fragment.setContext(context);
        return fragment;
    }

    //=============================================================================================

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    //=============================================================================================


    private SlidingTabLayout tabLayout;
    private ViewPager pager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, tab strip, pager and adapter are created only on the first call; later calls
        // return the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
            tabLayout = (SlidingTabLayout) view.findViewById(R.id.frag_home_tab_layout);
            pager = (ViewPager) view.findViewById(R.id.frag_home_pager);
            adapter = new HomePagerAdapter(getFragmentManager(), context,this);
            // Defers attaching the adapter to onPostExecute on the UI thread.
            new AdapterApplyTask().execute();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tabs are spread evenly across the strip only when BioData reports a width of at least
        // 1080.
        if(BioData.newInstance(context).getScreenWidth()>=1080){
            tabLayout.setDistributeEvenly(true);
        }
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.orange));

    }


    /**
     * Returns false only when the first tab's page does not handle back. On the second tab, if the
     * page does not use the press, the pager moves to the first tab. On the third tab it moves to
     * the second. In both of those cases the press counts as handled.
     */
    public boolean onBackPressed() {
        boolean back = true;

        if (pager.getCurrentItem() == 0) {
            back = adapter.onBackPressed(0);

        } else {
            if (pager.getCurrentItem() == 1) {
                if (adapter.onBackPressed(1)) {
                    return back;
                }

                pager.setCurrentItem(0);
            }

            if (pager.getCurrentItem() == 2) {
                if (!adapter.onBackPressed(2))
                    pager.setCurrentItem(1);
            }
        }

        return back;
    }

    //=============================================================================================
    //============  TASKS  ========================================================================
    //=============================================================================================

    @Override
    public void onResume() {
        super.onResume();
        Log.e("check=====","hf");
        // Lets the adapter pass the resume on to its pages.
        adapter.resume();
    }
    private class AdapterApplyTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The adapter must be attached before the tab strip is bound to the pager.
            pager.setAdapter(adapter);
            tabLayout.setViewPager(pager);

            // Opens on the tab index stored under LAUNCH_TAB in the login session.
            pager.setCurrentItem(SessionManager.newInstance(context,Codes.LOGIN).getInt(Params.LAUNCH_TAB));
            // Keeps up to three pages on each side of the current one alive, so switching tabs
            // does not destroy them.
            pager.setOffscreenPageLimit(3);

        }
    }

    @Override
    public void showFullScreen(String title) {
        // In full screen the toolbar shows the given title and the tab strip is hidden.
        context.hideToolbar(title);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void showNormalScreen() {
        context.showToolbar("Jo App");
        tabLayout.setVisibility(View.VISIBLE);
    }

}
