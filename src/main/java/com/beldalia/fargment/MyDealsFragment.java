/*
 * Shows the user's deal history in a child ListFragment and acts as that child's
 * OnListActionListener. reloadList clears the shared adapter and asks for a page, while loadList
 * appends the next page, and both go through loadMyDeals. isLoading here and the child's loading
 * state are set before each request and cleared in the callback. As a result only one request runs
 * at a time, and a reload asked for meanwhile is dropped. A tapped row opens its shop on the host
 * activity.
 */
package com.beldalia.fargment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.DealListAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.DealItem;
import com.beldalia.database.datamodel.DealsDataModel;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDealsFragment extends Fragment implements ListFragment.OnListActionListener {
    private HomeActivity context;
    private DealListAdapter adapter;
    private View view;
    private ListFragment listFragment;
    private boolean isLoading = false;

    public static MyDealsFragment newInstance(HomeActivity context) {
        MyDealsFragment fragment = new MyDealsFragment();
        fragment.setContext(context);
        return fragment;
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, the child list and the adapter are made once, and later onCreateView calls
        // return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_deals, container, false);
            // Page size 20, which the child later returns through getLimit.
            listFragment = ListFragment.newInstance(this, 20);
            getChildFragmentManager().beginTransaction().replace(R.id.frag_my_deals_frame, listFragment).commit();

            // Starts empty; every page is appended into this one adapter.
            adapter = new DealListAdapter(context, new DealsDataModel(null));
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadMyDeals(int page, int limit) {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            // Page and limit are sent as strings, e.g. "2" and "20".
            json.put(Params.PAGE, "" + page);
            json.put(Params.LIMIT, "" + limit);
        } catch (JSONException e) {
            new ErrorLog().log("MyDealsFragment.loadMyDeals()", e.toString());
        }
        isLoading = true;
        listFragment.setLoading(true);
        Server.fetch(getContext(), Server.NEW_URL + "Deals_History", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String code) {
                // Both loading flags are cleared before handling, so a failed or empty response
                // still lets scrolling ask again.
                listFragment.setLoading(false);
                isLoading = false;
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(context, R.string.no_network);
        } else if (!response.success) {
            // A logout error code signs the user out through the host; any other failure shows the
            // server's message.
            if (response.error_code.equals(Codes.LOGOUT)) {
                context.logout();
            } else {
                MessageDialog.showMessageDialog(context, response.message);
            }
        } else {
            DealsDataModel dataModel = new DealsDataModel(response.data);
            // An empty page shows the end text but is still appended, which adds no rows.
            if (dataModel.isEmpty()) {
                listFragment.showNoMoreData("No more data.");
            }
            adapter.appendItem(dataModel);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("mydeals","data");
        // Each resume restarts from page 1; if a request is already running, reloadList does
        // nothing.
        reloadList(1, listFragment.getLimit());
    }

    @Override
    public void reloadList(int page, int limit) {
        try {
            if (!isLoading) {
                // Setting the adapter needs the child's list to exist; if it does not yet, the
                // exception is logged and no request is made.
                listFragment.setAdapter(adapter);
                adapter.clear();
                loadMyDeals(page, limit);
            }
        } catch (Exception ex) {
            new ErrorLog().log("NotificationFragment.reloadList()", ex.toString());
        }
    }

    @Override
    public void loadList(int page, int limit) {
        if (!isLoading) {
            loadMyDeals(page, limit);
        }
    }

    @Override
    public void onListReady() {

    }

    @Override
    public void itemClicked(int pos, View view) {
        // The cast needs the row view's tag to be a DealItem.
        context.showShopFragment((DealItem) view.getTag());
    }
}
