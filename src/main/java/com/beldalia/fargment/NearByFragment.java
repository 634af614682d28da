/*
 * Shows a list of nearby deals under a swipeable slider header, and keeps the device position that
 * is sent with each deal request. onCreateView builds the layout once, embeds a ListFragment that
 * calls back into this class to load, reload and open rows, and starts the location lookup. Each
 * onResume fetches the slider data and caches it in the session, and applyData rebuilds the header
 * from that cache before reloading the first page of deals. Deal pages are requested with the
 * current latitude and longitude plus a row_number cursor taken from the last row received. The
 * position comes from saved session values, the last known fix and live updates, whichever
 * arrives.
 */
package com.beldalia.fargment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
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
import com.beldalia.service.LocationService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NearByFragment extends Fragment implements ListFragment.OnListActionListener {
    private View view;
    private SliderPagerAdapter adapter;
    private ViewPager pager;
    private ListFragment listFragment;
    private DealListAdapter dealListAdapter;
    private HomeActivity context;
    FusedLocationProviderClient fusedLocationProviderClient;
    private String cat_id = "";
    /**
     * Sent as SORT_BY on every deal request; nothing in this class changes it from Codes.LOCATION.
     */
    private String sort_by = Codes.LOCATION;
    /**
     * Sent as the search query; this class never changes it from empty.
     */
    private String query = "";
    /**
     * Label passed to showFullScreen; it is replaced by the slider's own title once non-empty
     * slider data is applied.
     */
    private String title = "Near By";
    private SlideListAdapter slideListAdapter;
    /**
     * The default 0.0 stays in place, and is sent to the server, until a saved, last known or live
     * position replaces it.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Paging cursor sent as ROW_NUMBER: "0" starts from the top, and each non-empty page sets it
     * to the last row's row_no so loadList continues after that row.
     */
    private String row_number = "0";
    private ListView slideList;
    /**
     * The pager adapter is built over this initial value in onViewCreated; applyData later
     * replaces it with parsed data.
     */
    private SliderItem slider_data= new SliderItem(null);
    private View slider;
    private NearByFragmentEventListener listener;
    private View location_warning;
    private LocationService locationService;
    /**
     * Stops loadData from sending another slider request once a response has been handled;
     * onResume resets it.
     */
    boolean isLoaded = false;


    public NearByFragment() {

    }

    /**
     * Context and listener are set through setters right after construction, and most methods use
     * both without null checks.
     */
    public static NearByFragment newInstance(HomeActivity context, NearByFragmentEventListener listener) {
        NearByFragment fragment = new NearByFragment();
        fragment.setContext(context);
        fragment.setNearByEventListener(listener);
        return fragment;
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    public void setNearByEventListener(NearByFragmentEventListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // The view tree is built only on the first call; later calls return the kept view, so
            // the child ListFragment and the location setup are not created twice.
            view = inflater.inflate(R.layout.fragment_near_by, container, false);
            slideList = (ListView) view.findViewById(R.id.frag_near_by_slide_list);

            // The slider is inflated detached and stays hidden; it only appears once applyData
            // hands it to the list as a header.
            slider = View.inflate(getContext(), R.layout.slider_list_item, null);
            pager = (ViewPager) slider.findViewById(R.id.slider_list_item_pager);


            // A fresh id keeps this pager from sharing the layout's fixed id with other pagers
            // inflated from the same layout.
            pager.setId(Sequence.next());
            slider.setVisibility(View.GONE);


            Log.e("check=====","nbf");
            dealListAdapter = new DealListAdapter(getContext(), new DealsDataModel(null));
            // The child list calls back into this fragment through OnListActionListener; the
            // adapter is attached later, in onListReady.
            listFragment = ListFragment.newInstance(this, 20);
            getFragmentManager().beginTransaction().replace(R.id.frag_near_by_frame, listFragment).commit();

            location_warning = view.findViewById(R.id.frag_near_by_location_warning);


            // The client must exist before checkLocation runs, because its getLastLoc call uses
            // it.
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
            checkLocation();

        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here over the initial slider data; applyData later swaps new data in with
        // setSliderItem instead of creating another adapter.
        adapter = new SliderPagerAdapter(context, slider_data);
        // The task does setAdapter in onPostExecute, so the pager gets its adapter on the main
        // thread after this method has returned.
        new AdapterApplyTask().execute();

        setUpSlider();

        slider.findViewById(R.id.slider_list_item_more)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreSlides();
                    }
                });
    }

    private void setUpSlider() {
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the user drags the slider sideways, pull-to-refresh is disabled so the
                // drag is not taken as a refresh; lifting or cancelling turns it back on.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        listFragment.getRefresher().setEnabled(false);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        listFragment.getRefresher().setEnabled(true);
                        break;
                }
                // Returning false leaves the event to the ViewPager, so paging still works.
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1 is the request code both requestPermissions calls use.
        if (requestCode == 1) {
            // Only the first result is checked, which is coarse location as ordered in the
            // request; on a grant the whole location setup runs again and now reaches
            // LocationService.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                checkLocation();

            }
        }
    }

    public boolean isGPSEnabled(Context mContext)
    {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so the warning shows whenever GPS is off, even if
        // other location sources are on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void checkLocation() {
        try {
            // Seeds the position with the last values saved in the session; a missing or
            // unparsable value throws and keeps the current value, and if latitude fails,
            // longitude is not read either.
            latitude = Double.parseDouble(SessionManager.newInstance(context, Codes.LOGIN).getString(Params.LAST_LAT));
            longitude = Double.parseDouble(SessionManager.newInstance(context, Codes.LOGIN).getString(Params.LAST_LONG));
        } catch (Exception ignored) {
        }

        TextView tv = (TextView) location_warning.findViewById(R.id.location_warning_text);
        tv.setText(R.string.location_disabled);



        // The warning reflects the GPS state now; the LocationService status callback keeps it in
        // step afterwards.
        if (isGPSEnabled(getActivity())) {
            location_warning.setVisibility(View.GONE);
        } else {
            location_warning.setVisibility(View.VISIBLE);
        }
        location_warning.findViewById(R.id.location_warning_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the last fix before the user leaves for the system location settings
                // screen.
                getLastLoc();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });


        getLastLoc();

        // Either fine or coarse permission is enough; the request is made only when both are
        // missing, and its result comes back through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Live updates overwrite the position fields, and the status callback shows or hides
            // the warning as GPS is switched on or off.
            locationService = new LocationService(getContext(), LocationService.GPS_LOCATION, 1000, new LocationService.OnLocationListener() {
                @Override
                public void onStatusChanged(boolean isEnabled) {
                    if (isEnabled) {
                        location_warning.setVisibility(View.GONE);
                    } else {
                        location_warning.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLocationChanged(double lat, double lng) {
                    latitude = lat;
                    longitude = lng;

                }
            });
        }

    }

    private void getLastLoc() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // The task completes asynchronously and the listener is scoped to the activity; the
            // fields change only when a non-null location arrives.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some situations this can be null.
                    if (location != null) {
                        Log.e("Provider's position", location.getLatitude() + " " + location.getLongitude());

                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists by this point because onViewCreated runs before onResume.
        adapter.notifyDataSetChanged();
        // Clearing the flag makes every resume fetch the slider again.
        isLoaded = false;
        loadData();
        Log.e("check=====","nbr");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The updates started in checkLocation live as long as the kept view, so they end here.
        if (locationService != null) {
            locationService.stop();
        }
    }


    /**
     * Does no background work; it exists only to run setAdapter on the main thread once the task
     * finishes.
     */
    private class AdapterApplyTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pager.setAdapter(adapter);
        }
    }

    private void showMoreSlides() {
        // Reachable only after applyData has shown the more button, which is also where
        // slideListAdapter is created.
        listener.showFullScreen(title);
        slideList.setVisibility(View.VISIBLE);
        slideList.setAdapter(slideListAdapter);
        slideListAdapter.notifyDataSetChanged();
    }

    public boolean onBackPressed() {
        // Returning true tells the caller that the back press was used up closing the full-screen
        // slide list.
        if (slideList.getVisibility() == View.VISIBLE) {
            slideList.setVisibility(View.GONE);
            listener.showNormalScreen();
            return true;
        }
        return false;
    }

    private void loadData() {
        if(!isLoaded){
            // A JSON error is logged and the request still goes out with whatever fields were
            // added before it.
            JSONObject json = Server.jsonObject();
            try {
                json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
                // Any letter case of "appoint" in HomeActivity.option adds the IsAppointment flag,
                // the same as in deal requests.
                if (HomeActivity.option.equalsIgnoreCase("appoint")) {
                    json.put("IsAppointment", true);
                }

            } catch (JSONException e) {
                new ErrorLog().log("NearbyFragment.loadHomeData()", e.toString());
            }
            Server.fetch(getContext(), Server.NEW_URL + "Nearby_Sliders", json, "nearby_slider", new Server.OnResponseListener() {
                @Override
                public void onJSONResponse(Response response, String tag) {
                    processResponse(response);
                }
            });
        }

    }

    private void processResponse(Response response) {
        // Responses that arrive after the fragment is detached or hidden are dropped, so no UI is
        // touched.
        if (isDetached() || !isVisible()) {
            return;
        }
        // A null response triggers a single retry: the nested loadData still sees isLoaded as
        // false and sends a new request, then the flag is set, so a second null response cannot
        // start another.
        if (response == null) {
            loadData();
            isLoaded = true;
            return;
        }
        // A LOGOUT error code logs the user out; any other failure shows a retry message and
        // leaves the header and list as they were.
        if (!response.success) {
            if (response.error_code.equals(Codes.LOGOUT))
                context.logout();
            else
                MessageDialog.showMessageDialog(context, "Try again");
            return;
        }

        isLoaded = true;
        // The raw payload is cached in the session, and applyData reads it back from there rather
        // than from the response.
        SessionManager.newInstance(context, Codes.LOGIN).addString(Params.NEAR_BY_SLIDER_DATA, response.data.toString());
        Log.e("data=",""+response.data.toString());
        applyData();
    }


    private void applyData() {


        try {
            // The cached text is the whole response data, and the slider object sits under the
            // same NEAR_BY_SLIDER_DATA key inside it; a parse failure returns before the list is
            // reloaded.
            JSONObject json = new JSONObject(SessionManager.newInstance(context, Codes.LOGIN).getString(Params.NEAR_BY_SLIDER_DATA));
            slider_data = new SliderItem(json.getJSONObject(Params.NEAR_BY_SLIDER_DATA));

        } catch (JSONException e) {
            new ErrorLog().log("NearbyFragment.applyData()", e.toString());
            return;
        }

        // When hidden, the method returns here, before the header is set up and before reloadList,
        // so this path refreshes the deal list only while the fragment is visible.
        if (!isVisible()) {
            slider.setVisibility(View.VISIBLE);
            return;
        }


        // With no slides the header and all its controls are hidden, and the header is not
        // attached to the list.
        if (slider_data.isEmpty()) {
            slider.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            slider.findViewById(R.id.slider_list_item_more).setVisibility(View.GONE);
            slider.findViewById(R.id.slider_list_item_dots).setVisibility(View.GONE);
            slider.findViewById(R.id.plus_more).setVisibility(View.GONE);
        } else {
            title = slider_data.slider_title;
            slider.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            slider.findViewById(R.id.slider_list_item_more).setVisibility(View.VISIBLE);
            slider.findViewById(R.id.slider_list_item_dots).setVisibility(View.VISIBLE);
            slider.findViewById(R.id.plus_more).setVisibility(View.VISIBLE);
            // The header is attached only in this branch, so an empty slider set leaves the list
            // without it.
            listFragment.setListHeader(slider);
            adapter.setSliderItem(slider_data);
            adapter.notifyDataSetChanged();
            // One dot per slide, rebuilt from scratch each time data is applied.
            manageDots(slider_data.size());

            // The more button needs at least two slides, so with a single slide it is hidden again
            // after being shown above.
            if(slider_data.size()<2){
                slider.findViewById(R.id.slider_list_item_more).setVisibility(View.GONE);
            }
            else {
                slider.findViewById(R.id.slider_list_item_more).setVisibility(View.VISIBLE);
            }
            // Rebuilt here, so showMoreSlides shows the slides from the latest non-empty data.
            slideListAdapter = new SlideListAdapter(context, slider_data);

        }
        // Restarts the deal list at page 1 with 10 rows after every applied slider payload,
        // whether it has slides or not.
        reloadList(1, 10);

    }

    private void manageDots(int size) {
        final LinearLayout slider_dots = (LinearLayout) slider.findViewById(R.id.slider_list_item_dots);
        final ArrayList<ImageView> dots = new ArrayList<>();
        // Old dots are removed first, so repeated calls do not pile up dots.
        slider_dots.removeAllViews();
        for (int i = 0; i < size; i++) {
            ImageView dot = new ImageView(getContext());
            // The first dot starts selected, to match the pager's first page.
            if (i == 0)
                dot.setImageResource(R.drawable.dot_selected);
            else
                dot.setImageResource(R.drawable.dot_normal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Width, height and margins are raw pixel values that are not scaled for screen
            // density.
            params.width = 11;
            params.height = 11;
            params.setMargins(4, 4, 4, 4);
            dot.setLayoutParams(params);
            dots.add(dot);
            slider_dots.addView(dot);
        }

        slider_dots.invalidate();

        // This replaces any earlier listener, so only the newest dots list is updated; selecting
        // page 2 of 3, for example, marks dot 2 selected and dots 0 and 1 normal.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < dots.size(); i++) {
                    if (i == position)
                        dots.get(i).setImageResource(R.drawable.dot_selected);
                    else
                        dots.get(i).setImageResource(R.drawable.dot_normal);
                    slider_dots.invalidate();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void loadNearByList(final int page, final int limit) {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            // Coordinates go out as strings, so a position not yet known is sent as "0.0".
            json.put(Params.LATITUDE, latitude + "");
            json.put(Params.LONGITUDE, longitude + "");
            json.put(Params.PAGE, page + "");
            json.put(Params.LIMIT, limit + "");
            json.put(Params.SEARCH_QUERY, query);
            // The category is always sent empty.
            json.put(Params.CAT_ID, "");
            json.put(Params.SORT_BY, sort_by);
            // The cursor from the previous page tells the server where to continue.
            json.put(Params.ROW_NUMBER, row_number);
            if (HomeActivity.option.equalsIgnoreCase("appoint")) {
                json.put("IsAppointment", true);
            }

        } catch (JSONException e) {
            new ErrorLog().log("NearByFragment.loadNearByList()", e.toString());
        }


        // The loading state is cleared in the callback, whatever the response is.
        listFragment.setLoading(true);

        Server.fetch(getContext(), Server.NEW_URL + "Get_Deals", json, "getDeals", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                listFragment.setLoading(false);
                // A first page replaces the rows, so overlapping reloads do not stack them.
                if (page == 1) dealListAdapter.clear();
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {

        // With no response a network message is shown and row_number stays unchanged, so the next
        // loadList asks for the same rows again.
        if (response == null) {
            MessageDialog.showMessageDialog(context, R.string.no_network);
            return;
        }
        if (!response.success) {
            if (response.error_code.equals(Codes.LOGOUT))
                context.logout();
            else
                MessageDialog.showMessageDialog(context, "Try again");
            return;
        }


        DealsDataModel dataModel = new DealsDataModel(response.data);
        // For a page whose rows end with row_no "40", the next request sends ROW_NUMBER "40".
        if (dataModel.size() != 0)
            row_number = dataModel.get(dataModel.size() - 1).row_no;
        // An empty page marks the end of the list, and appending it below adds nothing.
        if (dataModel.isEmpty())

            listFragment.showNoMoreData("No more data.");

        dealListAdapter.appendItem(dataModel);
        dealListAdapter.notifyDataSetChanged();

    }


    @Override
    public void reloadList(int page, int limit) {
        // Clearing first makes the fetched page replace the list instead of being appended to it,
        // and the cursor goes back to the start so the first rows are fetched again.
        row_number = "0";
        dealListAdapter.clear();
        dealListAdapter.notifyDataSetChanged();
        loadNearByList(page, limit);
    }

    @Override
    public void loadList(int page, int limit) {
        // Continues from row_number and, unlike reloadList, clears nothing.
        loadNearByList(page, limit);
    }

    @Override
    public void itemClicked(int pos, View view) {
        // Relies on the row view's tag holding a DealItem; the cast fails for any other tag.
        DealItem item = (DealItem) view.getTag();
        context.showShopFragment(item);
    }

    @Override
    public void onListReady() {
        // Called once the child list exists, so this is where the adapter is attached to it.
        listFragment.setAdapter(dealListAdapter);
        dealListAdapter.notifyDataSetChanged();
    }


    /**
     * Implemented by the host to enter and leave full-screen mode around the slide list.
     */
    public interface NearByFragmentEventListener {
        public void showFullScreen(String title);

        public void showNormalScreen();
    }
}
