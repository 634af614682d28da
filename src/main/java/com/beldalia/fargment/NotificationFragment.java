/*
 * Shows the user's notifications in an embedded ListFragment and clears the unread indicator once
 * they load. A reload from the list empties the adapter and posts the session id to
 * Get_Notifications. processNotification then replaces the adapter's data in one piece, turns off
 * the notification flag in both the activity and the session, and stores the highest numeric
 * notification id seen. There is no paging: loadList does nothing, so all rows arrive in the
 * single reload request. Row clicks pass the item's action data to the activity.
 */
package com.beldalia.fargment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.NotificationListAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.NotificationDataModel;
import com.beldalia.database.datamodel.NotificationItem;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment implements ListFragment.OnListActionListener {
    private View view;
    private HomeActivity context;
    private ListFragment listFragment;
    private NotificationListAdapter adapter;

    public NotificationFragment() {

    }

    /**
     * The host activity is set through the setter after construction and is used without null
     * checks throughout.
     */
    public static NotificationFragment newInstance(HomeActivity context) {
        NotificationFragment fragment = new NotificationFragment();
        fragment.setContext(context);
        return fragment;
    }

    public void setContext(HomeActivity context) {
        this.context = context;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Built only on the first call; later calls return the kept view, so the child list is
            // embedded only once.
            view = inflater.inflate(R.layout.fragment_notification, container, false);
            listFragment = ListFragment.newInstance(this, 20);
            adapter = new NotificationListAdapter(context,
                    new NotificationDataModel(null));
            // The adapter is attached later, when the child list calls onListReady.
            getFragmentManager().beginTransaction().replace(R.id.frag_notification_frame, listFragment).commit();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadNotificationList() {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.SESSION_ID, SessionManager.newInstance(context, Codes.LOGIN)
                    .getString(Params.SESSION_ID));
        } catch (JSONException e) {
            new ErrorLog().log("NotificationFragment.loadNotificationList", e.toString());
            // A JSON error returns before any request is sent.
            return;
        }
        Server.fetch(context, Server.NEW_URL + "Get_Notifications", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                processNotification(response);
            }
        });
    }

    private void processNotification(Response response) {
        // Set before the response is checked, so the end-of-list message shows after every
        // response, including failures.
        listFragment.showNoMoreData("Pull down to refresh\nNo more notifications");
        if (response == null) {
            MessageDialog.showMessageDialog(context, R.string.no_network);
            return;
        }
        // Only a LOGOUT error code has an effect; other failures return quietly and leave the list
        // empty.
        if (!response.success) {
            if (response.error_code.equals(Codes.LOGOUT)) {
                context.logout();
                return;
            }
            return;
        }

        NotificationDataModel dataModel = new NotificationDataModel(response.data);
        adapter.setDataModel(dataModel);
        adapter.notifyDataSetChanged();
        // The unread indicator is cleared whenever a list loads, even an empty one.
        context.setNotificationStatus(false);
        SessionManager.newInstance(context, Codes.LOGIN).addBoolean(Params.HAS_NOTIFICATION, false);

        // Ids that do not parse as integers are skipped; for ids "5", "12" and "x" the result is
        // 12.
        int max_id = 0;
        for (int i = 0; i < dataModel.size(); i++) {
            try {
                int temp_id = Integer.parseInt(dataModel.get(i).id);
                if (temp_id > max_id) {
                    max_id = Integer.parseInt(dataModel.get(i).id);
                }
            } catch (Exception ex) {

            }
        }
        // The stored maximum only grows; a smaller result, or zero from an empty list, leaves it
        // as it is.
        if (max_id > SessionManager.newInstance(context, Codes.LOGIN)
                .getInt(Params.MAX_NOTIF_ID)) {
            SessionManager.newInstance(context, Codes.LOGIN).addInt(Params.MAX_NOTIF_ID, max_id);
        }

    }


    @Override
    public void onResume() {
        // Nothing is fetched on resume; loading starts only from reloadList.
        super.onResume();
    }

    @Override
    public void reloadList(int page, int limit) {

        try {
            // Page and limit are ignored; the list is emptied before the request so old rows do
            // not show while it runs, and any exception is logged rather than thrown.
            adapter.setDataModel(new NotificationDataModel(null));
            adapter.notifyDataSetChanged();
            loadNotificationList();
        } catch (Exception ex) {
            new ErrorLog().log("NotificationFragment.reloadList()", ex.toString());
        }
    }

    @Override
    public void loadList(int page, int limit) {

    }

    @Override
    public void itemClicked(int pos, View view) {
        // A click without a view, or without a NotificationItem tag, is ignored.
        if (view == null)
            return;
        NotificationItem item = (NotificationItem) view.getTag();
        if (item == null)
            return;
        context.takeAction(item.action, item.action_id, item.title);
    }

    @Override
    public void onListReady() {
        listFragment.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
