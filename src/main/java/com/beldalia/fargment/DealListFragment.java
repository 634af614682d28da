/*
 * Shows a paged list of deals for one category id, filtered by search query and sort order and
 * fetched 20 at a time from the Get_Deals endpoint. Each page's items are added to the list.
 * Scrolling to the end while scrolling is idle requests the next page. Pull-to-refresh and a new
 * query clear the list and start again at page 1. Every request gets a number, and only the newest
 * request's answer is applied. The page counter steps back after a failure so the same page can be
 * asked for again. A footer row shows a progress bar during loads and a "No more data." note when
 * a page comes back empty.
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

public class DealListFragment extends Fragment {

    private HomeActivity context;

    private ListView listView;
    private DealListAdapter adapter;
    private View view;
    private SwipeRefreshLayout refresher = null;

    /**
     * Written by the scroll listener's two callbacks and read together in isScrollCompleted.
     */
    private int currentVisibleItemCount = 0;
    private int currentScrollState = 0;
    /**
     * Stops another page from starting while one is pending. It is set by the scroll check and by
     * setLoading.
     */
    private boolean isLoading = false;
    /**
     * Only the response whose request number still equals this value is handled.
     */
    private int lastRequest = 0;

    /**
     * The page to request, counted from 1. loadMoreData raises it and handleResponse lowers it
     * after a failure.
     */
    private int page_no = 1;
    private int limit = 20;
    private String cid = "";
    private String sort_by = "";
    private String query = "";
    /**
     * Sent as strings, so the starting value 0 reaches the server as "0.0".
     */
    private double latitude = 0;
    private double longitude = 0;
    private boolean isListReady = false;

    public static DealListFragment newInstance(HomeActivity context, String cid) {
        DealListFragment fragment = new DealListFragment();
        fragment.setContext(context, cid);
        return fragment;
    }

    public void setContext(HomeActivity context, String cid) {
        this.context = context;
        this.cid = cid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    /**
     * Clears the list and starts again from page 1 with the new query.
     */
    public void setQuery(String query) {
        this.query = query;
        reloadList();
    }

    /**
     * Only stored. The new order reaches the server with the next request, such as a refresh or
     * the next page.
     */
    public void setSortBy(String sort_by) {
        this.sort_by = sort_by;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_deal_list, container, false);

            refresher = (SwipeRefreshLayout) view.findViewById(R.id.frag_deal_list_refresh);
            refresher.setColorSchemeColors(getResources().getColor(R.color.orange));

            listView = (ListView) view.findViewById(R.id.frag_deal_list_list);
            adapter = new DealListAdapter(context, new DealsDataModel(null));
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (view != null) {
                        // Each row is expected to carry its DealItem as the view tag, and a row
                        // without one is ignored.
                        DealItem item = (DealItem) view.getTag();
                        if (item != null) {
                            context.showShopFragment(item);
                        }
                    }
                }
            });

            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe spinner stops at once; the footer progress bar shown by setLoading
                    // marks the reload instead.
                    reloadList();
                    refresher.setRefreshing(false);
                }
            });

            // The footer views must exist before reloadList, because it calls setLoading, which
            // shows and hides them.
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
            json.put(Params.PAGE, "" + page);
            json.put(Params.LIMIT, "" + limit);
            json.put(Params.LATITUDE, "" + latitude);
            json.put(Params.LONGITUDE, "" + longitude);
            json.put(Params.SEARCH_QUERY, query);
            json.put(Params.CAT_ID, cid);
            json.put(Params.SORT_BY, sort_by);
            if (HomeActivity.option.equalsIgnoreCase("appoint")) {
                json.put("IsAppointment", true);
            }
        } catch (JSONException e) {
            new ErrorLog().log("DealListFragment.loadDealList()", e.toString());
        }
        // Example: a page-2 request numbered 4 is still pending when a refresh sends number 5. The
        // answer to 4 returns before setLoading(false), so the footer stays busy until the answer
        // to 5 arrives.
        final int request = ++lastRequest;
        setLoading(true);
        Server.fetch(context, Server.NEW_URL + "Get_Deals", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String code) {
                // The answer to a request that a refresh or a new query has replaced is dropped.
                if (request != lastRequest) return;
                // Clearing the footer before handleResponse lets the "No more data." text that
                // handleResponse may set stay visible.
                setLoading(false);
                handleResponse(response);
            }
        });

    }

    private void handleResponse(Response response) {
        if (response == null) {
            // Example: if the first page fails, page_no drops to 0, so the next scroll requests
            // page 1 again.
            page_no--;
            MessageDialog.showMessageDialog(context, R.string.no_network);
        } else {
            if (!response.success) {
                page_no--;
                // A logout code makes HomeActivity end the session instead of showing the message.
                if (response.error_code.equals(Codes.LOGOUT)) {
                    context.logout();
                } else {
                    MessageDialog.showMessageDialog(context, response.message);
                }
            } else {
                DealsDataModel dataModel = new DealsDataModel(response.data);
                // An empty page still goes through appendItem; only the footer text marks the end.
                if (dataModel.isEmpty()) {
                    showNoMoreData("No more data.");
                }
                // Adds to the rows already shown, which is how pages accumulate. reloadList is
                // where the list is cleared.
                adapter.appendItem(dataModel);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private ProgressBar progressor;
    private TextView progressor_text;

    /**
     * The footer holds the progress bar and status text that setLoading and showNoMoreData switch,
     * and it starts with the bar visible.
     */
    private void createFooter() {
        View view = View.inflate(getActivity(), R.layout.list_footer, null);
        listView.addFooterView(view);
        progressor = (ProgressBar) view.findViewById(R.id.list_footer_progress);
        progressor_text = (TextView) view.findViewById(R.id.list_footer_text);
        progressor.setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean status) {
        isLoading = status;
        if (status) {
            progressor.setVisibility(View.VISIBLE);
        } else {
            progressor.setVisibility(View.GONE);
        }
        // The status text is hidden on every change, so it stays visible only when set after the
        // last setLoading call.
        progressor_text.setVisibility(View.GONE);
    }

    public void showNoMoreData(String text) {
        progressor_text.setVisibility(View.VISIBLE);
        progressor_text.setText(text);
    }

    private void setScrollLoader() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean isDown = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the first visible row is within two rows of the last full screen.
                // Example: 21 rows (20 deals plus the footer) with 8 visible make this true once
                // the first visible index reaches 11.
                isDown = (firstVisibleItem >= totalItemCount - visibleItemCount - 2);
                currentVisibleItemCount = visibleItemCount;
            }

            private void isScrollCompleted() {
                // Checked only when scrolling settles to idle, so a fling past the end starts one
                // load. A visible count of zero means no rows are on screen yet.
                if ((currentVisibleItemCount > 0) && (currentScrollState == SCROLL_STATE_IDLE) && isDown && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });

    }

    private void loadMoreData() {
        // Incremented before the request; handleResponse steps back after a failed page, so the
        // next scroll asks for it again.
        page_no++;
        loadDealList(page_no, limit);
    }

    private void reloadList() {
        try {
            // Any exception here is logged and not passed on to the caller, such as setQuery or
            // the refresh listener.
            adapter.clear();
            adapter.notifyDataSetChanged();
            // Resetting to 1 means the next scroll load asks for page 2.
            page_no = 1;
            loadDealList(page_no, limit);
        } catch (Exception ex) {
            new ErrorLog().log("DealListFragment.reloadList()", ex.toString());
        }
    }
}
