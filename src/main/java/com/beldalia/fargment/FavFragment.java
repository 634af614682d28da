/*
 * Shows the user's favourite slider and favourite deals inside a ListFragment, and reloads the
 * slider from the server's Fav_Sliders endpoint on every resume. loadData posts the user id.
 * processResponse stores the reply in the login SessionManager under FAV_SLIDER_DATA, and
 * applyData reads it back to fill the slider header, its page dots and the deal list. The isLoaded
 * flag is shared by these three steps and is reset in onResume, so each resume fetches again. A
 * "more" button opens every slide in a separate full-screen list, and onBackPressed closes it
 * again through FavFragmentEventListener.
 */
package com.beldalia.fargment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.DealListAdapter;
import com.beldalia.adapter.SlideListAdapter;
import com.beldalia.adapter.SliderPagerAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Sequence;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.DealItem;
import com.beldalia.database.datamodel.DealsDataModel;
import com.beldalia.database.datamodel.SliderItem;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ListFragment's listener, so that fragment calls onListReady, itemClicked and the
 * load callbacks back into this class.
 */
public class FavFragment extends Fragment implements ListFragment.OnListActionListener {

    private View view;

    /**
     * Host activity, used for session access, dialogs and navigation instead of getActivity(); it
     * is set only through newInstance or setContext.
     */
    private HomeActivity context;
    /**
     * Receives showFullScreen and showNormalScreen when the slide list opens and closes.
     */
    private FavFragmentEventListener listener;
    /**
     * Hosts the deal list and the slider header. It is created in onViewCreated, so touch and data
     * code that uses it must run after that.
     */
    private ListFragment listFragment;

    /**
     * Context and listener go into plain fields through setters rather than a Bundle, so the
     * returned fragment depends on the caller passing both.
     */
    public static FavFragment newInstance(HomeActivity context, FavFragmentEventListener listener) {
        FavFragment fragment = new FavFragment();
        fragment.setContext(context);
        fragment.setListener(listener);
        return fragment;
    }

    //=============================================================================================

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    public void setListener(FavFragmentEventListener listener) {
        this.listener = listener;
    }


    //=============================================================================================
    //=============================================================================================

    private ListView sliderListView;
    /**
     * Header view inflated from slider_list_item. It is hidden on every resume and shown again
     * only when applyData finds slides.
     */
    private View slider;
    /**
     * Empty-state box with an add-more button. It is shown when there are no favourite deals, and
     * its top margin shifts so it sits below the slider.
     */
    private View lonely_box;
    private ViewPager pager;
    private SliderPagerAdapter adapter;
    /**
     * Starts as an empty SliderItem so the pager adapter has data before the first response
     * arrives.
     */
    private SliderItem sliderData = new SliderItem(null);
    /**
     * Built only in applyData when slides exist; showMoreSlides hands it to sliderListView.
     */
    private SlideListAdapter slideListAdapter;
    /**
     * Title passed to showFullScreen; applyData replaces it with the slider's own title once data
     * arrives.
     */
    private String title = "My Favourite";
    private DealListAdapter dealListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field and returned on later calls, so the same
        // hierarchy is reused when the fragment's view is recreated.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_fav, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Full-screen list of slides, hidden until showMoreSlides opens it.
        sliderListView = (ListView) view.findViewById(R.id.frag_fav_list_slider);

        // The slider is inflated without a parent; applyData later installs it as the list header.
        slider = View.inflate(getContext(),R.layout.slider_list_item,null);
        pager = (ViewPager) slider.findViewById(R.id.slider_list_item_pager);
        // Assigns a fresh id from Sequence.next() so this pager does not share the id that every
        // slider_list_item inflation carries.
        pager.setId(Sequence.next());

        adapter = new SliderPagerAdapter(context,sliderData);
        // The task does no background work. Its only effect is to run pager.setAdapter in
        // onPostExecute on the UI thread, after this method has returned.
        new AdapterApplyTask().execute();

        setUpSlider();

        lonely_box = view.findViewById(R.id.frag_fav_lonely_box);

        // Starts with an empty model; applyData fills it and onListReady attaches it to the list.
        dealListAdapter = new DealListAdapter(context,new DealsDataModel(null));


        try {
            // The list fragment replaces whatever sits in frag_maro. A failure here is only
            // logged, and later calls on listFragment assume this step succeeded.
            listFragment = ListFragment.newInstance(this,20);

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frag_maro, listFragment)
                    .commit();
        } catch (Exception e) {
            Log.e("Fav fragment", "error inflating");
            e.printStackTrace();
        }

        Log.e("check=====","list after");

        // The slider's "more" button opens the full-screen list of all slides.
        slider.findViewById(R.id.slider_list_item_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreSlides();
            }
        });

        // The empty-state button sends the user to the category screen to add favourites.
        lonely_box.findViewById(R.id.add_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.showCategoryFragment();
            }
        });

    }

    /**
     * While the pager is dragged sideways, the list fragment's refresher is disabled so the
     * horizontal swipe is not taken as a pull to refresh. It is enabled again on release or
     * cancel. Returning false leaves the event for the ViewPager itself to handle.
     */
    private void setUpSlider() {
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: break;
                    case MotionEvent.ACTION_MOVE:
                        listFragment.getRefresher().setEnabled(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        listFragment.getRefresher().setEnabled(true);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the slider until fresh data shows whether there are any slides.
        slider.setVisibility(View.GONE);
        Log.e("check=====","fff");
        // Clearing the flag makes loadData go to the server on each resume.
        isLoaded = false;
        loadData();
    }


    /**
     * Returns true when it used the back press to close the full-screen slide list and restore the
     * normal screen; false lets the caller handle back.
     */
    public boolean onBackPressed() {
        boolean back = false;
        if (sliderListView.getVisibility() == View.VISIBLE) {
            sliderListView.setVisibility(View.GONE);
            listener.showNormalScreen();
            back = true;
        }
        return back;
    }


    //=============================================================================================
    //============  TASKS  ========================================================================
    //=============================================================================================


    boolean isLoaded = false;

    /**
     * Sends the logged-in user's id to Fav_Sliders with the tag fav_slider. If putting the id
     * fails, the error is logged and the request still goes out without it. Does nothing once
     * isLoaded is true.
     */
    private void loadData() {
        if (!isLoaded) {
            JSONObject json = Server.jsonObject();

            try {
                json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            } catch (JSONException e) {
                new ErrorLog().log("HomeFragment.loadHomeData()", e.toString());
            }


            Server.fetch(getContext(), Server.NEW_URL + "Fav_Sliders", json,
                    "fav_slider", new Server.OnResponseListener() {
                @Override
                public void onJSONResponse(Response response, String code) {
                    processResponse(response);
                }
            });
        }
    }

    /**
     * Replies that arrive after the fragment is detached or hidden are dropped. A null reply
     * triggers one more loadData while isLoaded is still false and then sets the flag, so a second
     * null reply does not fetch again. A failure with the logout code logs the user out, any other
     * failure shows "Try again", and success caches the raw data in the session before applyData
     * parses it.
     */
    private void processResponse(Response response) {
        if (isDetached() || !isVisible())
            return;

        if (response == null) {
            loadData();
            isLoaded = true;
        } else if (!response.success) {
            if (response.error_code.equals(Codes.LOGOUT)) {
                context.logout();
            } else MessageDialog.showMessageDialog(context, "Try again");
        } else {
            isLoaded = true;
            SessionManager.newInstance(context, Codes.LOGIN).addString(Params.FAV_SLIDER_DATA, response.data.toString());
            applyData();
        }
    }

    /**
     * Reads the cached JSON back from the session and takes the nested object under the same
     * FAV_SLIDER_DATA key. A parse failure is logged and leaves the screen unchanged. UI changes
     * happen only while the fragment is visible.
     */
    private void applyData() {
        try {
            JSONObject object = new JSONObject(SessionManager.newInstance(context, Codes.LOGIN).getString(Params.FAV_SLIDER_DATA));
            sliderData = new SliderItem(object.getJSONObject(Params.FAV_SLIDER_DATA));
        } catch (JSONException e) {
            new ErrorLog().log("FavFragment.applyData()", e.toString());
            return;
        }

        if (isVisible()) {
            if (sliderData.isEmpty()) {
                slider.setVisibility(View.GONE);
                // With no slides, the empty-state box moves up to the top.
                RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams) lonely_box.getLayoutParams();
                param.setMargins(0, 0, 0, 0);
                lonely_box.setLayoutParams(param);
            } else {
                title = sliderData.slider_title;
                slider.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams)lonely_box.getLayoutParams();
                // With slides, the empty-state box is pushed down by 180 dp so it sits below the
                // slider; at a density of 2.0, dpToPx gives 360 px.
                param.setMargins(0, dpToPx(180), 0, 0);
                lonely_box.setLayoutParams(param);
                // The slider becomes the list's header view, so it scrolls with the deals.
                listFragment.setListHeader(slider);
                adapter.setSliderItem(sliderData);
                adapter.notifyDataSetChanged();

                manageDots(sliderData.size());

                // A single slide needs no "more" button; two or more slides show it.
                if (sliderData.size() < 2) {
                    slider.findViewById(R.id.slider_list_item_more).setVisibility(View.GONE);
                } else {
                    slider.findViewById(R.id.slider_list_item_more).setVisibility(View.VISIBLE);
                }

                slideListAdapter = new SlideListAdapter(context, sliderData);
            }

            // Favourite deals come from FAV_DATA in the session, which this class reads but never
            // writes. An empty string or an empty model shows the empty-state box.
            String dealData = SessionManager.newInstance(context, Codes.LOGIN).getString(Params.FAV_DATA);
            if (dealData.isEmpty()) {
                lonely_box.setVisibility(View.VISIBLE);
            } else {
                try {
                    DealsDataModel dataModel = new DealsDataModel(new JSONObject(dealData));

                    if (dataModel.isEmpty()) {
                        lonely_box.setVisibility(View.VISIBLE);
                    } else {
                        dealListAdapter.setList(dataModel);
                        dealListAdapter.notifyDataSetChanged();
                        lonely_box.setVisibility(View.GONE);
                        // All favourites are applied at once, so the list is marked as having no
                        // more data and loading is stopped.
                        listFragment.showNoMoreData("No more data.");
                        listFragment.setLoading(false);
                    }
                } catch (Exception e) {
                    new ErrorLog().log("FavFragment.applyData(1)", e.toString());
                }
            }
        }
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel; for
     * example, 180 dp at density 1.5 is 270 px.
     */
    public int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Rebuilds one dot per slide with the first marked as selected, then installs a page-change
     * listener that marks the dot matching the selected page. Each call discards the previous dots
     * and replaces the listener.
     */
    private void manageDots(final int size) {
        final LinearLayout slider_dots = (LinearLayout) slider.findViewById(R.id.slider_list_item_dots);

        final ArrayList<ImageView> dots = new ArrayList<>();
        slider_dots.removeAllViews();

        for (int i = 0; i < size; i++) {
            ImageView dot = new ImageView(getContext());

            if (i == 0)
                dot.setImageResource(R.drawable.dot_selected);
            else dot.setImageResource(R.drawable.dot_normal);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Width, height and margins here are raw pixels, not dp.
            params.width = 11;
            params.height = 11;
            params.setMargins(4, 4, 4, 4);

            dot.setLayoutParams(params);
            dots.add(dot);
            slider_dots.addView(dot);
        }

        slider_dots.invalidate();

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < dots.size(); i++) {
                    if (i == position)
                        dots.get(i).setImageResource(R.drawable.dot_selected);
                    else dots.get(i).setImageResource(R.drawable.dot_normal);

                    slider_dots.invalidate();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * doInBackground returns at once, so the task only serves to attach the adapter later, in
     * onPostExecute on the UI thread.
     */
    private class AdapterApplyTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pager.setAdapter(adapter);
        }
    }

    /**
     * Switches the host to full screen with the slider title and shows every slide in
     * sliderListView. It relies on applyData having built slideListAdapter.
     */
    private void showMoreSlides() {
        listener.showFullScreen(title);
        sliderListView.setAdapter(slideListAdapter);
        slideListAdapter.notifyDataSetChanged();
        sliderListView.setVisibility(View.VISIBLE);

    }

    //=============================================================================================
    //========  INTERFACES  =======================================================================
    //=============================================================================================

    //     *** FAV FRAGMENT EVENT LISTENER ***

    public interface FavFragmentEventListener {
        /**
         * Called when the slide list takes over the screen, with the title to show.
         */
        public void showFullScreen(String title);

        /**
         * Called when the slide list closes.
         */
        public void showNormalScreen();
    }

    // ***  LIST FRAGMENT  ***


    @Override
    public void reloadList(int inPage, int inLimit) {

    }

    /**
     * Paging requests from the list are ignored, because applyData applies the whole favourite
     * list at once.
     */
    @Override
    public void loadList(int inPage, int inLimit) {

    }

    @Override
    public void itemClicked(int position , View view) {

        // The clicked row's tag is read as its DealItem and opens that item's shop screen; a
        // missing tag is only logged.
        DealItem item = (DealItem) view.getTag();

        if(item!=null){
            context.showShopFragment(item);
        }else {
            new ErrorLog().log("FavFragment.itemClicked()","item is null");
        }
    }

    /**
     * Called by the list fragment once it is ready for an adapter, which is why the deal adapter
     * is attached here and not in onViewCreated.
     */
    @Override
    public void onListReady() {
        listFragment.setAdapter(dealListAdapter);
        dealListAdapter.notifyDataSetChanged();
        listFragment.setLoading(false);
    }
}
