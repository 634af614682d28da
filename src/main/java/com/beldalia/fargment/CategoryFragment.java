/*
 * Shows the category grid. Until one load succeeds, each onResume asks the server for categories,
 * using the appointment endpoint or the general one depending on HomeActivity.option. A successful
 * answer is stored as JSON text in the login session under CAT_DATA, and the grid is rebuilt from
 * that stored copy. DealsListFragment reads the same key to resolve category names. onCreateView
 * must run before onResume, because it creates the progress dialog and adapter that the load uses.
 */
package com.beldalia.fargment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.CatGridAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.CategoryDataModel;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    /**
     * Set by newInstance and used for dialogs, the session and the toolbar, so it must be set
     * before onCreateView.
     */
    private HomeActivity context;

    private GridView gridView;
    private CatGridAdapter adapter;
    ProgressDialog progressDialog;
    private View view;
    /**
     * Becomes true only after a successful response, so a failed or unanswered load is retried on
     * the next onResume.
     */
    private boolean isLoaded = false;

    public static CategoryFragment newInstance(HomeActivity context) {
        CategoryFragment fragment = new CategoryFragment();
        fragment.setContext(context);
        return fragment;
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_category, container, false);

            gridView = (GridView) view.findViewById(R.id.frag_cat_grid);
            // The grid starts empty because the model is built from null; applyCategories supplies
            // the items later.
            adapter = new CatGridAdapter(context, new CategoryDataModel(null));
            gridView.setAdapter(adapter);

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        context.showToolbar("Categories");
        // applyCategories runs right after the request is sent and draws on whatever the session
        // already holds. processResponse calls it again once a successful answer is stored.
        if (!isLoaded) {
            loadCategories();
            applyCategories();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    private void loadCategories() {
        // Dismissed in processResponse, which both endpoint listeners call.
        progressDialog.show();

        JSONObject json = new JSONObject();
        try {
            // Appointment mode sends an empty cat_ver and the other mode sends "0". Both send the
            // logged-in user id.
            if (HomeActivity.option.equalsIgnoreCase("appoint")) {
                json.put("cat_ver", "");
                json.put("AppUserID", SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            } else {
                json.put("AppUserID", SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
                json.put("cat_ver", "0");
            }
        } catch (JSONException e) {
            new ErrorLog().log("CategoryFragment.loadCategories()", e.toString());
        }

        // The comparison ignores case, so an option of "Appoint" also selects the appointment
        // categories.
        if (HomeActivity.option.equalsIgnoreCase("appoint")) {
            Server.fetch(context, Server.NEW_URL + "GetAppointmentCategories", json, "", new Server.OnResponseListener() {
                @Override
                public void onJSONResponse(Response response, String code) {
                    processResponse(response);
                }
            });
        } else {
            Server.fetch(context, Server.NEW_URL + "GetCategories", json, "", new Server.OnResponseListener() {
                @Override
                public void onJSONResponse(Response response, String code) {
                    processResponse(response);
                }
            });
        }

    }

    private void processResponse(Response response) {
        // The dialog is dismissed first, so no branch below leaves the spinner showing, including
        // the error dialogs.
        progressDialog.dismiss();
        if (response == null) {
            MessageDialog.showMessageDialog(context, R.string.no_network);
        } else {
            if (!response.success) {
                MessageDialog.showMessageDialog(context, response.message);
            } else {
                isLoaded = true;
                SessionManager session = SessionManager.newInstance(context, Codes.LOGIN);
                // Saved as text under CAT_DATA, the same key DealsListFragment.setCatName parses
                // to find names.
                session.addString(Params.CAT_DATA, response.data.toString());

                Log.e("cat data check", response.data.toString());
                Log.e("cat data check", session.getString(Params.CAT_DATA));
                applyCategories();
            }
        }
    }

    private void applyCategories() {
        try {

            // Reads back from the session instead of the response, so the cached path in onResume
            // and the fresh path share one parser. Text that is not a JSON object raises
            // JSONException, which is logged, and the grid keeps its current items.
            JSONObject json = new JSONObject(SessionManager.newInstance(context, Codes.LOGIN).getString(Params.CAT_DATA));
            CategoryDataModel categoryItems = new CategoryDataModel(json);

            adapter.setCategoryItems(categoryItems);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            new ErrorLog().log("CategoryFragment.processResponse()", e.toString());
        }
    }
}
