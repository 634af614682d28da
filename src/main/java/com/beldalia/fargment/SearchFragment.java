/*
 * Shows a paged, searchable list of deals from the server's Get_Deals call, with pull-to-refresh
 * and a further page loaded when scrolling comes to rest. reloadList empties the adapter and asks
 * for page 1, while the scroll listener raises page_no and asks for the next page; each request
 * carries the current query, sort order and coordinates. A response is used only if it answers the
 * newest request, and handleResponse then appends its deals or moves page_no back on failure.
 * isLoading stops the scroll listener from starting another page while one is pending, and the
 * list footer shows progress or an end-of-data message.
 */
package com.beldalia.fargment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class SearchFragment extends Fragment {
    private HomeActivity context;
    private View view;
    private SwipeRefreshLayout refresher = null;
    private ListView listView;
    private DealListAdapter adapter;

    private View location_warning;
    private ProgressBar progressor;
    private TextView progressor_text;

    /**
     * Scroll position and state as last reported by the list; isScrollCompleted reads them to
     * decide whether to load the next page.
     */
    private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentScrollState = 0;
    /**
     * Set when a page request is sent and cleared when the newest response arrives.
     */
    private boolean isLoading = false;
    /**
     * Number of the newest request sent; each response compares its own number against it, so only
     * the latest answer is used.
     */
    private int lastRequest = 0;

    /**
     * 1-based number of the last page requested; moved back by one when a request fails, so the
     * same page is asked for again.
     */
    private int page_no = 1;
    private int limit = 20;
    private String sort_by = Codes.POPULAR;
    private String query = "";
    private double latitude = 0, longitude = 0;

    private boolean isListReady = false;

    /**
     * The activity is kept in a field through setContext and is used for the adapter, server
     * calls, dialogs and opening a shop.
     */
    public static SearchFragment newInstance(HomeActivity activity) {
        SearchFragment fragment = new SearchFragment();
        fragment.setContext(activity);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public SearchFragment() {
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    /**
     * Before onCreateView has built the adapter, the query is only stored and the first reloadList
     * there sends it; afterwards a new query restarts the list from page 1.
     */
    public void setSearchQuery(String text) {
        this.query = text;
        if(adapter != null)
            reloadList();
    }

    /**
     * Unlike setSearchQuery this starts no reload; the new order goes out with the next request.
     */
    public void setSortBy(String sort) {
        this.sort_by = sort;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so views and listeners are set up and the first page
        // requested only once per fragment instance; a later call returns the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_search, container, false);

            refresher = (SwipeRefreshLayout) view.findViewById(R.id.frag_deal_list_refresh);
            refresher.setColorSchemeColors(getResources().getColor(R.color.orange));

            listView = (ListView) view.findViewById(R.id.frag_deal_list_list);
            adapter = new DealListAdapter(context, new DealsDataModel(null));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // The tapped row view's tag is cast to DealItem and handed to the activity to
                    // open that shop.
                    context.showShopFragment((DealItem) view.getTag());
                }
            });

            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe spinner is stopped at once; the reload's progress shows in the
                    // footer through setLoading instead.
                    reloadList();
                    refresher.setRefreshing(false);
                }
            });

            createFooter();
            setScrollLoader();
            reloadList();
        }

        return view;
    }

    private void loadDealList(int page, int limit) {

        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            // Page, limit and coordinates are sent as strings: page 2 becomes "2" and a latitude
            // of 0 becomes "0.0".
            json.put(Params.PAGE, ""+page);
            json.put(Params.LIMIT, ""+limit);
            json.put(Params.LATITUDE, ""+latitude);
            json.put(Params.LONGITUDE, ""+longitude);

            json.put(Params.SEARCH_QUERY, query);
            json.put(Params.SORT_BY, sort_by);

            // IsAppointment is added as a boolean only when the activity's option is "appoint",
            // case ignored; otherwise the key is absent.
            if(HomeActivity.option.equalsIgnoreCase("appoint"))
                json.put("IsAppointment",true);

        } catch (JSONException e) {
            // A JSON failure is only logged, and the request still goes out with the keys put
            // before it.
            new ErrorLog().log("SearchFragment.loadDealList()", e.toString());
        }

        // The counter is raised before sending, so a reload started while this request is pending
        // makes this request's answer stale.
        final int request = ++lastRequest;
        setLoading(true);
        Server.fetch(context, Server.NEW_URL + "Get_Deals", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String url) {
                // The answer to a request that a refresh or a new query has replaced is dropped.
                if (request != lastRequest) return;
                setLoading(false);
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        if (response == null) {
            // With no answer or a refusal page_no steps back, so the next scroll asks for the same
            // page again: a failed page 3 leaves page_no at 2.
            page_no--;
            MessageDialog.showMessageDialog(context, R.string.no_network);
        } else if (!response.success) {
            page_no--;
            // A LOGOUT error code ends the session through the activity instead of showing the
            // server message.
            if (response.error_code.equals(Codes.LOGOUT))
                context.logout();
            else
                MessageDialog.showMessageDialog(context, response.message);
        } else {
            DealsDataModel dataModel = new DealsDataModel(response.data);

            // An empty page shows the end-of-data text in the footer; the empty model is still
            // appended.
            if(dataModel.isEmpty()) {
                showNoMoreData("No more data.");
            }
            adapter.appendItem(dataModel);
            adapter.notifyDataSetChanged();
        }
    }

    private void createFooter() {
        // The footer sits after the last deal; its progress bar starts visible because the first
        // page request follows.
        View view = View.inflate(getActivity(), R.layout.list_footer, null);
        listView.addFooterView(view);

        progressor = (ProgressBar) view.findViewById(R.id.list_footer_progress);
        progressor_text = (TextView) view.findViewById(R.id.list_footer_text);
        progressor.setVisibility(View.VISIBLE);
    }
    /**
     * Called with true when a request is sent and with false when the newest response arrives;
     * both cases hide the footer text, so the end-of-data message goes away when a new load
     * starts.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;

        if (isLoading)
            progressor.setVisibility(View.VISIBLE);
        else
            progressor.setVisibility(View.GONE);

        progressor_text.setVisibility(View.GONE);
    }
    public void showNoMoreData(String message) {
        progressor_text.setVisibility(View.VISIBLE);
        progressor_text.setText(message);
    }

    private void setScrollLoader() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Direction of the last scroll movement; it keeps its value while the first visible
            // row stays the same.
            private boolean isDown;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Row 5 after row 3 counts as downward and a lower row as upward; an equal row
                // leaves isDown unchanged.
                if (firstVisibleItem > currentFirstVisibleItem) isDown = true;
                else if (firstVisibleItem < currentFirstVisibleItem) isDown = false;

                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
            }

            // Loads the next page once scrolling downwards has stopped
            private void isScrollCompleted() {
                if (currentVisibleItemCount > 0
                        && currentScrollState == SCROLL_STATE_IDLE
                        && isDown) {
                    // Skipped while a page request is pending, so page_no does not move on twice
                    // for one page.
                    if(!isLoading) {
                        isLoading = true;
                        loadMoreData();
                    }
                }
            }
        });
    }
    private void loadMoreData() {
        // Raised before the request; handleResponse lowers it again if the request fails.
        page_no++;
        loadDealList(page_no, limit);
    }


    private void reloadList() {
        // Old rows are cleared first, so page 1 replaces them instead of being appended after
        // them.
        adapter.clear();
        adapter.notifyDataSetChanged();

        page_no = 1;
        loadDealList(page_no, limit);
    }
}
