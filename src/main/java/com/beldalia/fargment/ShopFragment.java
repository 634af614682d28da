/*
 * Shows one shop's deals as swipeable pages after fetching that shop's details from
 * Get_Shop_Details for the deal it was opened with. newInstance stores the activity and that deal,
 * and onCreateView builds the views once and starts the request. handleResponse then fills a
 * DealPagerAdapter, moves to the page of the opening deal, sets the toolbar title and wires the
 * location icon to the map screen. The fetched ShopDataModel is kept in a field because the
 * location click reads it later.
 */
package com.beldalia.fargment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.activity.ShopOnMapActivity;
import com.beldalia.adapter.DealPagerAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Sequence;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.DealItem;
import com.beldalia.database.datamodel.ShopDataModel;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.view.SlidingTabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment {

    private HomeActivity context;
    private View view;
    ImageView location;
    private View progressor;
    private SlidingTabLayout tabLayout;
    private ViewPager pager;
    private DealPagerAdapter adapter;
    SessionManager session;
    /**
     * The deal must be set here before the view is created, since loadShop and getShopName read
     * its fields.
     */
    public static ShopFragment newInstance(HomeActivity activity, DealItem dealItem) {
        ShopFragment fragment = new ShopFragment();
        fragment.setContext(activity, dealItem);
        return fragment;
    }

    public ShopFragment() {
    }

    public void setContext(HomeActivity context, DealItem dealItem) {
        this.context = context;
        this.dealItem = dealItem;
    }

    /**
     * The name comes from the opening deal, so it is available before the shop details arrive.
     */
    public String getShopName() { return dealItem.shop_name; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so the shop request runs once per fragment instance and later calls
        // return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_shop, container, false);
            location= (ImageView) view.findViewById(R.id.location);
            progressor = view.findViewById(R.id.frag_shop_progressor);

            tabLayout = (SlidingTabLayout) view.findViewById(R.id.frag_shop_tab);
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.orange));
            tabLayout.setDistributeEvenly(false);

            pager = (ViewPager) view.findViewById(R.id.frag_shop_pager);
            // Gives this pager a fresh view id from Sequence, so pagers of several shop screens do
            // not share one id.
            pager.setId(Sequence.next());
            session=new SessionManager(getContext(),Codes.LOGIN);

            loadShop();
        }
        return view;
    }


    private void loadShop() {
        JSONObject jsonObject = Server.jsonObject();
        try {
            // The user id comes from the login session; the shop and deal ids come from the deal
            // this screen was opened with.
            SessionManager sessionManager = SessionManager.newInstance(context, Codes.LOGIN);
            jsonObject.put(Params.USER_ID, sessionManager.getString(Params.USER_ID));
            jsonObject.put(Params.SHOP_ID, dealItem.shop_id);
            jsonObject.put(Params.DEAL_ID, dealItem.deal_id);
        } catch (JSONException e) {
            new ErrorLog().log("", e.toString());
        }

        Server.fetch(context, Server.NEW_URL + "Get_Shop_Details", jsonObject, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String url) {
                // The progress view is hidden on every answer, even when there is none.
                progressor.setVisibility(View.GONE);
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        if(response == null)
        {
            MessageDialog.showMessageDialog(context, R.string.no_network);
        } else if(!response.success) {
           // Every refusal shows this same fixed text; the server's message is not used.
           MessageDialog.showMessageDialog(context, "Shop data not found");
        } else {
            // Stored in the field so the location click below reads the shop data when the icon is
            // tapped.
            dataModel = new ShopDataModel(response.data);

            adapter = new DealPagerAdapter(getFragmentManager(),
                    context, dataModel);

            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            context.showToolbar(dataModel.shop_name);

            // A negative position means the opening deal is not among the returned pages, and the
            // pager stays on its first page.
            int position = adapter.getDealFragId(dealItem.deal_id);
            if(position >= 0)
                pager.setCurrentItem(position);

            // Tabs are attached only when there is more than one deal; with a single deal the tab
            // strip gets no pager.
            if(dataModel.dealItems.size() > 1) {
                tabLayout.setViewPager(pager);
            }
            // No click listener is set on the location icon until a load succeeds.
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // SHOP_MODE is passed as true, with the shop's id, name, address, rating,
                    // three phone numbers and coordinates as extras.
                    Intent intent=new Intent(context,ShopOnMapActivity.class);
                    intent.putExtra(ShopOnMapActivity.SHOP_MODE,true);
                    intent.putExtra(Params.SHOP_ID,dataModel.shop_id);
                    intent.putExtra(Params.SHOP_NAME,dataModel.shop_name);
                    intent.putExtra(Params.SHOP_ADDRESS,dataModel.shop_address);
                    intent.putExtra(Params.SHOP_RATING,dataModel.shop_rating);
                    intent.putExtra(Params.SHOP_PHONE1,dataModel.shop_phone1);
                    intent.putExtra(Params.SHOP_PHONE2,dataModel.shop_phone2);
                    intent.putExtra(Params.SHOP_PHONE3,dataModel.shop_phone3);
                    intent.putExtra(Params.SHOP_LATITUDE,dataModel.shop_latitude);
                    intent.putExtra(Params.SHOP_LONGITUDE,dataModel.shop_longitude);
                    startActivity(intent);
                }
            });
        }
    }

    ShopDataModel dataModel;
    private DealItem dealItem;
}
