/*
 * Shows the hot-deal sliders. Each entry returned by the server's Hot_Sliders endpoint becomes its
 * own slider row, with a pager and page dots, inside a vertical layout. onResume resets isLoaded
 * and calls loadData, processResponse caches the reply in the login SessionManager under
 * HOT_SLIDER_DATA, and applyData parses it back and rebuilds every row. A row's "more" button
 * opens its slides in a full-screen list. isSlideList tracks that list so onBackPressed can close
 * it and tell HotDealFragmentEventListener to restore the normal screen.
 */
package com.beldalia.fargment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.SlideListAdapter;
import com.beldalia.adapter.SliderListAdapter;
import com.beldalia.adapter.SliderPagerAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Sequence;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.HotSlider;
import com.beldalia.database.datamodel.SlideItem;
import com.beldalia.database.datamodel.SliderItem;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the SliderListAdapter's more-click listener, so that adapter can also open a slide
 * list through showSliderListOf.
 */
public class HotDealFragment extends Fragment implements SliderListAdapter.SliderMoreClickListener {


    private View view;

    private HomeActivity context;
    /**
     * Receives showFullScreen and showNormalScreen around the full-screen slide list.
     */
    private HotDealFragmentEventListener listener;


    private SliderListAdapter sliderListAdapter;


    /**
     * Context and listener go into plain fields through setters rather than a Bundle.
     */
    public static HotDealFragment newInstance(HomeActivity context, HotDealFragmentEventListener listener) {
        HotDealFragment fragment = new HotDealFragment();
        fragment.setContext(context);
        fragment.setHotDealEventListener(listener);
        return fragment;
    }

    //=============================================================================================

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    public void setHotDealEventListener(HotDealFragmentEventListener listener) {
        this.listener = listener;
    }

    //=============================================================================================
    //=============================================================================================

    private ListView list;
    /**
     * Container that receives one inflated slider row per hot slider.
     */
    private LinearLayout linearLayout;

    /**
     * Starts as an empty HotSlider so the fragment has a model before the first response.
     */
    private HotSlider dataModel = new HotSlider(null);
    private ArrayList<SlideItem> sliderItem1 = new ArrayList<>();
    /**
     * True while the full-screen slide list is open; onBackPressed reads it.
     */
    private boolean isSlideList = false;
    ProgressDialog progressDialog;
    /**
     * Shown when the server returns no sliders.
     */
    private LinearLayout nodeals;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation, while the ProgressDialog is rebuilt
        // on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_hot_deals, container, false);
        }
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setMessage("Updating...");
        // The dialog cannot be dismissed by the back key or an outside touch.
        progressDialog.setCancelable(false);

        Log.e("check=====","hd");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view.findViewById(R.id.frag_hot_deals_list);
        linearLayout = (LinearLayout) view.findViewById(R.id.frag_hot_deals_linear_list);
        nodeals=(LinearLayout)view.findViewById(R.id.nodealslayout);




    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a fresh fetch on every resume.
        isLoaded = false;
        loadData();
        Log.e("check=====","hdr");
    }


    boolean isLoaded = false;

    /**
     * Posts the user's id to Hot_Sliders with the tag hot_slider. A JSON error is logged and the
     * request still goes out. The fetch is skipped while isLoaded is true.
     */
    private void loadData() {
        if (!isLoaded) {

            JSONObject json = Server.jsonObject();

            try {
                json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            } catch (JSONException e) {
                new ErrorLog().log("HomeFragment.loadHomeData()", e.toString());
            }

            Server.fetch(getContext(), Server.NEW_URL + "Hot_Sliders", json,
                    "hot_slider", new Server.OnResponseListener() {
                @Override
                public void onJSONResponse(Response response, String code) {
                    processResponse(response);
                }
            });
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Drops replies once the fragment is detached or hidden. A null reply triggers one retry while
     * isLoaded is still false and then sets the flag, so a second null reply does not fetch again.
     * The logout code logs the user out, other failures show "Try again", and success caches the
     * data and applies it.
     */
    private void processResponse(Response response) {
        if (isDetached() || !isVisible()) {
            return;
        }

        if (response == null) {
            loadData();
            isLoaded = true;

        } else if (!response.success) {
            if (response.error_code.equals(Codes.LOGOUT)) {
                context.logout();
            } else MessageDialog.showMessageDialog(context, "Try again");
        } else {
            isLoaded = true;
            SessionManager.newInstance(context, Codes.LOGIN).addString(Params.HOT_SLIDER_DATA, response.data.toString());
            applyData();
        }
    }

    //-----------------------------------------

    public void applyData() {
        // Reads back the cached JSON and parses the array under the same HOT_SLIDER_DATA key. On
        // failure, the existing rows stay as they are.
        try {
            JSONObject object = new JSONObject(SessionManager.newInstance(context, Codes.LOGIN).getString(Params.HOT_SLIDER_DATA));
            dataModel = new HotSlider(object.getJSONArray(Params.HOT_SLIDER_DATA));
        } catch (JSONException e) {
            new ErrorLog().log("HotDealFragment.applyData()", e.toString());
            return;
        }

        sliderListAdapter = new SliderListAdapter(getFragmentManager(), context, dataModel);
        sliderListAdapter.setSliderMoreClickListener(HotDealFragment.this);

        // Existing rows are removed first so repeated resumes do not stack duplicates.
        linearLayout.removeAllViews();
        for (int i = 0; i < dataModel.size(); i++) {
            // Each row gets its own freshly inflated layout; for three sliders, three rows are
            // added in the order the server sent them.
            final View view = View.inflate(context, R.layout.slider_list_item, null);
            setupView(view, dataModel.get(i), i);
            linearLayout.addView(view);
        }

        // An empty array shows the no-deals layout instead.
        if(dataModel.size()==0) {


            nodeals.setVisibility(View.VISIBLE);
        }else {
            nodeals.setVisibility(View.GONE);
        }
        linearLayout.invalidate();
    }

    /**
     * Wires one row: a pager over the item's slides, a "more" button that opens the row's slide
     * list, and dots that follow the selected page. pos is the row's index into dataModel and is
     * captured for the click handler.
     */
    private void setupView(View view, SliderItem item, final int pos) {
        final ViewPager pager = (ViewPager) view.findViewById(R.id.slider_list_item_pager);
        // Every row comes from the same layout, so each pager gets a fresh id from Sequence.next()
        // to keep the ids distinct.
        pager.setId(Sequence.next());
        pager.setAdapter(new SliderPagerAdapter(context, item));

        // With zero or one slide there is nothing more to list, so both "more" controls are hidden
        // and no click handler is set.
        if (item.size() <= 1) {

            view.findViewById(R.id.slider_list_item_more).setVisibility(View.GONE);
            view.findViewById(R.id.plus_more).setVisibility(View.GONE);

        } else view.findViewById(R.id.slider_list_item_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                list.setVisibility(View.VISIBLE);
                showSliderListOf(pos);

            }
        });

        final LinearLayout slider_dots = (LinearLayout) view.findViewById(R.id.slider_list_item_dots);

        final ArrayList<ImageView> dots = new ArrayList<>();
        slider_dots.removeAllViews();
        for (int i = 0; i < item.size(); i++) {
            final ImageView dot = new ImageView(context);

            if (i == 0) dot.setImageResource(R.drawable.dot_selected);
            else dot.setImageResource(R.drawable.dot_normal);

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Dot size and margins are raw pixels, not dp.
            params.width = 10;
            params.height = 10;
            params.setMargins(5, 5, 5, 5);

            dot.setLayoutParams(params);
            dots.add(dot);
            slider_dots.addView(dot);
        }

        slider_dots.invalidate();

        // Marks the dot matching the selected page and unmarks the rest; with four slides and page
        // 2 selected, only the third dot shows as selected.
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
     * Returns true only when it closed the open slide list; false lets the caller handle back.
     */
    public boolean onBackPressed() {
        boolean back = false;
        if (isSlideList) {
            isSlideList = false;
            listener.showNormalScreen();
            list.setVisibility(View.GONE);
            back = true;
        }
        return back;
    }
    //============================================================


    @Override
    public void showSliderListOf(final int index) {
        // Enters full screen, flags the list as open and fills it with the slides of the slider at
        // index. The row's click handler in setupView makes the list visible.
        listener.showFullScreen("Hot Sliders");
        isSlideList = true;
        SlideListAdapter adapter = new SlideListAdapter(context, dataModel.get(index));
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    //=============================================================================================
    //========  INTERFACES  =======================================================================
    //=============================================================================================

    //     *** HOT DEAL FRAGMENT EVENT LISTENER ***

    public interface HotDealFragmentEventListener {
        /**
         * Called when the slide list takes over the screen, with the title to show.
         */
        public void showFullScreen(String title);

        /**
         * Called when the slide list closes.
         */
        public void showNormalScreen();
    }

}
