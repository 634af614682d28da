/*
 * Reads the mobile from the launching intent, shows a not-active message for it, then posts that
 * mobile to Get_Resellers and lists the resellers the server returns. A progress dialog that the
 * user cannot dismiss stays up during the request. The response handler turns a null response into
 * the no-network message, a failed one into the server's own message, and a success into a
 * ResellerListAdapter set on the list view.
 */
package com.beldalia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.adapter.ResellerListAdapter;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.datamodel.ResellerDataModel;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Tells an inactive or expired member that the membership is not active and lists the resellers
 * that sell it. Nothing is activated here; the membership check stays with the server.
 */
public class ActivationActivity extends AppCompatActivity {

    /**
     * Stays "" when the intent has no mobile, so both the message and the request then use an
     * empty string.
     */
    private String mobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        if (getIntent().getStringExtra(Params.MOBILE) != null) {
            mobile = getIntent().getStringExtra(Params.MOBILE);
        }
        ((TextView) findViewById(R.id.act_activation_text)).setText("The membership for " + mobile
                + " is not active.\nYou can get a membership from these resellers:");

        // Comes after setContentView, because handleResponse looks up the list view in this
        // layout.
        loadResellers();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void loadResellers() {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.MOBILE, mobile);
        } catch (JSONException e) {
            // A failed put is only logged. The request is still sent, without the mobile.
            new ErrorLog().log("ActivationActivity.loadResellers()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        // Back cannot dismiss it; only the response callback does.
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(this, Server.NEW_URL + "Get_Resellers", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                progressDialog.dismiss();
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        // A null response is taken as no network. A response that arrives but reports failure
        // shows the server's message instead.
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.message);
        } else {
            // The adapter is built fresh on each successful response, replacing any earlier list.
            ResellerDataModel resellers = new ResellerDataModel(response.data);
            ((ListView) findViewById(R.id.act_activation_list)).setAdapter(new ResellerListAdapter(this, resellers));
        }
    }
}
