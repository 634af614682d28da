/*
 * Reusable paged list screen whose host, through OnListActionListener, is asked for page 1 when
 * the activity is created and on pull-to-refresh. The host is asked for the next page each time a
 * scroll comes to rest near the end of the list. page_no, limit and isLoading hold the shared
 * paging state: reloads reset the page to 1, and scroll loads raise it by one. The host must call
 * setLoading(false) after each page arrives, or no further page is requested. The view is built
 * once and reused, so headers are removed before being added again.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldalia.R;

/**
 * Reusable list with pull-to-refresh and paging on scroll.
 * Hosts implement OnListActionListener to load the pages.
 */
public class ListFragment extends Fragment {
    /**
     * view is cached across onCreateView calls, so the list, its listeners and the footer are set
     * up only once per fragment instance.
     */
    private View view = null, header = null;
    private ListView list = null;
    private SwipeRefreshLayout refresher = null;
    private OnListActionListener listener = null;
    /**
     * page_no is the last page asked for. limit is the page size passed with every request, 20
     * unless setLimit changes it.
     */
    private int currentVisibleItemCount = 0, currentScrollState = 0, page_no = 1, limit = 20;
    /**
     * Set when a scroll load starts, and by the host through setLoading; while it is true,
     * scrolling asks for no more pages.
     */
    private boolean isLoading = false;
    private ProgressBar progressor;
    private TextView progressor_text;

    public interface OnListActionListener {
        void onListReady();

        void itemClicked(int pos, View view);

        void loadList(int page, int limit);

        void reloadList(int page, int limit);
    }

    /**
     * The listener and limit are stored on the instance itself, not in the fragment's arguments.
     */
    public static ListFragment newInstance(OnListActionListener listener, int limit) {
        ListFragment fragment = new ListFragment();
        fragment.setOnListActionListener(listener);
        fragment.setLimit(limit);
        return fragment;
    }

    public void setOnListActionListener(OnListActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, container, false);
            list = (ListView) view.findViewById(R.id.frag_list_list);
            refresher = (SwipeRefreshLayout) view.findViewById(R.id.frag_list_refresh);
            refresher.setColorSchemeColors(getResources().getColor(R.color.orange));
            list.setClickable(true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is the raw ListView position, which counts the header view when
                    // one is attached.
                    listener.itemClicked(position, view);
                }
            });
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reloadList();
                    // The spinner is hidden as soon as the reload is requested, without waiting
                    // for the host's data.
                    refresher.setRefreshing(false);
                }
            });

            // The footer is added before any adapter is set; on Android versions before 4.4 adding
            // a footer after setAdapter throws.
            createFooter();
            setScrollLoader();
        }
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onListReady runs before the page-1 request, so a header the host sets there is still
        // attached by the code below.
        if (listener != null) {
            listener.onListReady();
        }
        reloadList();
        // Removing the header first keeps a reused view from getting the same header twice.
        if (header != null) {
            list.removeHeaderView(header);
            list.addHeaderView(header);
            header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before onCreateView has built the list, the header is only stored, and onActivityCreated
     * attaches it later.
     */
    public void setListHeader(View view) {
        header = view;
        if (list != null) {
            list.removeHeaderView(view);
            list.addHeaderView(view);
            view.setVisibility(View.VISIBLE);
        }
    }

    public SwipeRefreshLayout getRefresher() {
        return refresher;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Needs the view built first, because list is null before onCreateView.
     */
    public void setAdapter(BaseAdapter adapter) {
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        list.invalidate();
    }

    /**
     * The footer text is hidden either way, so a "no more data" message goes away on the next
     * load.
     */
    public void setLoading(boolean status) {
        isLoading = status;
        if (status) {
            progressor.setVisibility(View.VISIBLE);
        } else {
            progressor.setVisibility(View.GONE);
        }
        progressor_text.setVisibility(View.GONE);
    }

    /**
     * The text stays visible until the next setLoading call.
     */
    public void showNoMoreData(String text) {
        progressor_text.setVisibility(View.VISIBLE);
        progressor_text.setText(text);
    }

    private void createFooter() {
        View view = View.inflate(getActivity(), R.layout.list_footer, null);
        list.addFooterView(view);
        progressor = (ProgressBar) view.findViewById(R.id.list_footer_progress);
        progressor_text = (TextView) view.findViewById(R.id.list_footer_text);
        progressor_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        progressor.setVisibility(View.VISIBLE);
    }

    private void setScrollLoader() {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean isDown = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A load is only checked when the scroll state changes, so it fires as the list
                // comes to rest, not while it moves.
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the first visible row is within two rows of the last full screen; the
                // counts include the header and footer views. Example: with 22 items and 10
                // visible, any first index of 10 or more sets it.
                isDown = firstVisibleItem >= totalItemCount - visibleItemCount - 2;
                currentVisibleItemCount = visibleItemCount;
            }

            private void isScrollCompleted() {
                // currentVisibleItemCount > 0 skips the case where no rows have been laid out yet.
                if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE && isDown && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });
    }

    private void loadMoreData() {
        // The page is raised before the call, so after a reload of page 1 the first scroll load
        // asks for page 2.
        page_no++;
        listener.loadList(page_no, limit);
    }

    private void reloadList() {
        // Unlike the guarded call in onActivityCreated, this needs a listener already set.
        page_no = 1;
        listener.reloadList(page_no, limit);
    }
}
