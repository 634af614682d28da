/*
 * Runs the login flow. tryLogin checks the typed mobile, drops a leading zero and keeps the result
 * in mob, then posts it to send_otp with purpose LOGIN. On success, handleResponse opens
 * OtpVerifierActivity for a result with the same mobile and purpose. onActivityResult either opens
 * HomeActivity with the shop and deal extras, or, coming back from RegisterActivity, puts the
 * returned mobile in the field. mob is shared state: tryLogin sets it before the request and
 * handleResponse reads it when the reply arrives.
 */
package com.beldalia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Asks for the mobile, sends a login code and lets OtpVerifierActivity check it; on success opens
 * home with the shop and deal of a link, if any.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Request code for OtpVerifierActivity; RegisterActivity uses Codes.REQUEST_REGISTER.
     */
    private static int ACT_OTP = 1021;

    private EditText in_mobile;
    /**
     * Holds the number as sent. handleResponse passes this, not the field text, so a later edit of
     * the field does not change the mobile being verified.
     */
    private String mob = "";
    /**
     * Both stay "" without extras. Bundle.getString returns null when extras exist but lack the
     * key, and that null is then passed on to home.
     */
    private String shop = "";
    private String deal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        in_mobile = (EditText) findViewById(R.id.act_login_mobile);

        // Set by SplashScreen for a link opened before login; handed on to home.
        if (getIntent().getExtras() != null) {
            shop = getIntent().getExtras().getString("shop");
            deal = getIntent().getExtras().getString("deal");
        }

        findViewById(R.id.act_login_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });
        findViewById(R.id.act_login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The typed number is passed on as it is, leading zero included.
                intent.putExtra(Params.MOBILE, in_mobile.getText().toString());
                startActivityForResult(intent, Codes.REQUEST_REGISTER);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void tryLogin() {
        if (in_mobile.getText().toString().isEmpty()) {
            MessageDialog.showMessageDialog(this, "Please enter mobile number.");
            in_mobile.requestFocus();
            return;
        }
        // A leading trunk zero is dropped, as RegisterActivity stores the number without it.
        if (in_mobile.getText().charAt(0) == '0') {
            mob = in_mobile.getText().toString().substring(1);
        } else {
            mob = in_mobile.getText().toString();
        }
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.MOBILE, mob);
            json.put(Params.PURPOSE, Codes.LOGIN);
        } catch (JSONException e) {
            new ErrorLog().log("LoginActivity.tryLogin()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending OTP...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Uses Server.URL, which MainApplication sets to the same address as NEW_URL.
        Server.fetch(this, Server.URL + "send_otp", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                progressDialog.dismiss();
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.message);
        } else {
            // The purpose is passed on, so the verifier knows this is a login and not a
            // registration.
            Intent intent = new Intent(this, OtpVerifierActivity.class);
            intent.putExtra(Params.PURPOSE, Codes.LOGIN);
            intent.putExtra(Params.MOBILE, mob);
            startActivityForResult(intent, ACT_OTP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code tells the two returning screens apart. A cancelled or failed
        // verification matches neither branch and leaves the user on this screen.
        if (requestCode == ACT_OTP && resultCode == RESULT_OK) {
            // OtpVerifierActivity has stored the login session.
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("shop", shop);
            intent.putExtra("deal", deal);
            startActivity(intent);
            // Finished, so back from home does not return to the login form.
            finish();
        } else if (requestCode == Codes.REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
            // "Login Now" in RegisterActivity hands back the mobile it knows.
            in_mobile.setText(data.getStringExtra(Params.MOBILE));
        }
    }
}
