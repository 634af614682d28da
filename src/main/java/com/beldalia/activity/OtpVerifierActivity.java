/*
 * Screen that takes a one-time code sent to a mobile number and submits it to the server, either
 * to log in or to register, as chosen by the purpose in the launching intent. onCreate reads
 * purpose, mobile and user name from the extras, wires the buttons and starts a network location
 * lookup whose first fix is sent with each request. A Handler ticks once a second from onStart,
 * counts the resend timer down and enables the resend button at zero. The running flag ends that
 * chain, and a successful resend restarts it. On a successful verify the response's user data is
 * written to the login session and the activity finishes with RESULT_OK and a SUCCESS extra.
 */
package com.beldalia.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.database.BioData;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.service.LocationService;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OtpVerifierActivity extends AppCompatActivity {

    private EditText in_otp;
    /**
     * tv_resend shows the countdown text that updateTime writes on each tick.
     */
    private TextView tv_resend, resend;
    /**
     * Milliseconds left before resend is allowed; each tick subtracts 1000, so 30000 gives 30
     * ticks, and a successful resend sets it to 300000.
     */
    private int time = 30000;
    /**
     * False stops the tick chain at the next tick; it is set when the timer reaches zero or a
     * verify succeeds, and set back to true by a successful resend.
     */
    private boolean running = true;

    /**
     * These stay 0 until the first location fix arrives, so requests sent before then carry 0.0 as
     * strings.
     */
    private double latitude = 0, longitude = 0;
    private LocationService locationService;

    /**
     * Filled from the intent extras; a missing key yields null from getString, not the empty
     * default.
     */
    private String purpose = "", mobile = "", user_name = "";

    /**
     * Static handle on the current instance, set only in onCreate and cleared in onStop, so other
     * code can reach loadOtp while the screen is visible.
     */
    public static OtpVerifierActivity self = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.activity_otp_verifier);

        try {
            Bundle data = getIntent().getExtras();

            if (data != null) {
                purpose = data.getString(Params.PURPOSE);
                mobile = data.getString(Params.MOBILE);
                user_name = data.getString(Params.USER_NAME);
            } else {
                new ErrorLog().log("OtpVerifierActivity.onCreate()", "getExtras is null. Purpose required " +
                        "for otp verifier.");
                // Without extras there is no purpose, so the screen cancels; finish() does not end
                // onCreate, so the setup below still runs.
                setResult(RESULT_CANCELED);
                finish();
            }
        } catch (Exception ex) {
            new ErrorLog().log("OtpVerifierActivity.onCreate()", ex.toString());
        }

        self = this;
        in_otp = (EditText) findViewById(R.id.act_otp_very_otp);
        tv_resend = (TextView) findViewById(R.id.act_otp_very_resend_text);
        resend = (TextView) findViewById(R.id.resend);

        ((TextView) findViewById(R.id.act_otp_sent_to_text)).setText("OTP sent to " + mobile + ".\nIf not received yet");

        // Resend starts disabled; the timer handler enables it once time reaches zero.
        findViewById(R.id.act_otp_very_resend).setEnabled(false);
        findViewById(R.id.act_otp_very_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click rechecks time, so a click before the countdown ends does nothing.
                if (time <= 0) {
                    resendCode();
                }
            }
        });
        findViewById(R.id.act_otp_very_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Asks for network-based location and stops after the first fix, so only that single
        // reading is kept in latitude and longitude.
        locationService = new LocationService(OtpVerifierActivity.this, LocationService.NETWORK_LOCATION, 1000, new LocationService.OnLocationListener() {
            @Override
            public void onStatusChanged(boolean gps_enabled) {

            }

            @Override
            public void onLocationChanged(double lat, double lng) {
                latitude = lat;
                longitude = lng;
                locationService.stop();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        // The first tick comes one second after the screen becomes visible; each tick schedules
        // the next while running is true.
        handler.sendEmptyMessageDelayed(0, 1000);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // This is cleared here but set again only in onCreate, so after the screen returns from
        // the background self stays null.
        self = null;
        // onStart starts the tick chain again, so a return does not run a second one.
        handler.removeMessages(0);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // This stop covers the case where no fix ever arrived, since onLocationChanged stops the
        // service only on a fix.
        locationService.stop();
        super.onDestroy();
    }

    // Counts the resend timer down once a second and enables resend when it runs out
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The subtraction comes before the check, so time can go below zero if a tick arrives
            // after running was cleared, e.g. one posted by onStart after a stop; updateTime shows
            // Resend Now for any value up to zero.
            time = time - 1000;
            updateTime();
            if (time <= 0) {
                running = false;
                findViewById(R.id.act_otp_very_resend).setEnabled(true);
            }
            // Skipping the reschedule is what ends the chain; a successful resend posts a new
            // first tick.
            if (running)
                handler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    private void verifyCode() {
        // Codes shorter than four characters are rejected locally without a request; longer ones
        // are sent unchanged.
        if (in_otp.getText().length() < 4) {
            MessageDialog.showMessageDialog(OtpVerifierActivity.this, R.string.invalide_otp);
            in_otp.requestFocus();
        } else {
            // Only the login and register purposes lead anywhere; any other purpose makes the
            // button do nothing.
            if (purpose.equals(Codes.LOGIN)) {
                login(in_otp.getText().toString());
            } else if (purpose.equals(Codes.REGISTER)) {
                register(in_otp.getText().toString());
            }
        }
    }


    private void login(String otp) {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.MOBILE, mobile);
            json.put(Params.OTP, otp);
            // Numbers are sent as strings by appending an empty string, e.g. a width of 1080
            // becomes "1080".
            json.put(Params.SCREEN_WIDTH, BioData.newInstance(this).getScreenWidth() + "");
            json.put(Params.SCREEN_HEIGHT, BioData.newInstance(this).getScreenHeight() + "");
            json.put(Params.DEVICE_ID, BioData.newInstance(this).getDeviceId());
            json.put(Params.LATITUDE, latitude + "");
            json.put(Params.LONGITUDE, longitude + "");
            json.put(Params.MY_VERSION, BioData.newInstance(this).getVersion() + "");
        } catch (JSONException e) {
            // A put failure is only logged, and the request still goes out with the fields added
            // before it.
            new ErrorLog().log("OtpVerifierActivity.login()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Logging in...");
        // The dialog is non-cancelable, so it blocks the screen while the request is pending; the
        // callback dismisses it before handling the result.
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(this, Server.URL + "login", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String serviceType) {
                progressDialog.dismiss();
                processLoginResponse(response);
            }
        });
    }

    private void processLoginResponse(final Response response) {
        // A null response is treated as a network failure and leaves the screen open for another
        // try.
        if (response == null) {
            MessageDialog.showMessageDialog(OtpVerifierActivity.this, R.string.no_network);
        } else if (!response.success) {
            if (response.error_code.equalsIgnoreCase(Codes.INACTIVE_USER)) {
                // An inactive account goes straight to activation with the mobile number and
                // closes this screen without setting a result, so the caller receives
                // RESULT_CANCELED.
                Intent intent = new Intent(OtpVerifierActivity.this, ActivationActivity.class);
                intent.putExtra(Params.MOBILE, mobile);
                startActivity(intent);
                finish();
            } else if (response.error_code.equalsIgnoreCase(Codes.INVALID_OTP)) {
                MessageDialog.showMessageDialog(OtpVerifierActivity.this, response.message);
                in_otp.requestFocus();
            } else if (response.error_code.equalsIgnoreCase(Codes.JO_VALIDITY_EXPIRED)) {
                MessageDialog.showMessageDialog(OtpVerifierActivity.this, response.message, new MessageDialog.OkListener() {
                    @Override
                    public void onOkClicked(View v, Dialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(OtpVerifierActivity.this, ActivationActivity.class);
                        intent.putExtra(Params.MOBILE, mobile);
                        startActivity(intent);
                        finish();
                    }
                });
            } else {
                MessageDialog.showMessageDialog(OtpVerifierActivity.this, response.message);
            }
        } else {
            // Stops the countdown chain before the screen closes.
            running = false;

            try {
                // Keys are read in order; if one is missing, getString throws and the remaining
                // writes are skipped, yet the screen still finishes with RESULT_OK.
                SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
                session.addString(Params.SESSION_ID, response.session_id);
                session.addString(Params.USER_ID, response.data.getString(Params.USER_ID));
                session.addString(Params.USER_NAME, response.data.getString(Params.USER_NAME));
                session.addString(Params.USER_EMAIL, response.data.getString(Params.USER_EMAIL));
                session.addString(Params.MOBILE, response.data.getString(Params.MOBILE));
                session.addString(Params.USER_PHOTO_URL, response.data.getString(Params.USER_PHOTO_URL));
                session.addString(Params.GENDER, response.data.getString(Params.GENDER));
                session.addString(Params.DOB, response.data.getString(Params.DOB));
                session.addString(Params.EXPIRY_DATE, response.data.getString(Params.EXPIRY_DATE));
                session.addString(Params.CITY_ID, response.data.getString(Params.CITY_ID));
                // These four values are local defaults for a fresh session, not taken from the
                // response.
                session.addBoolean(Params.NOTIFICATIONS, true);
                session.addBoolean(Params.NEWS_LETTER, true);
                session.addInt(Params.LAUNCH_TAB, 1);
                session.addInt(Params.IMAGE_QUALITY, 1);
            } catch (Exception ex) {
                new ErrorLog().log("OtpVerifierActivity.handleResponse()", ex.toString());
            }

            Intent intent = new Intent();
            intent.putExtra(Params.SUCCESS, true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void register(String otp) {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_NAME, user_name);
            json.put(Params.MOBILE, mobile);
            json.put(Params.OTP, otp);
            json.put(Params.DEVICE_ID, BioData.newInstance(this).getDeviceId());
            json.put(Params.LATITUDE, latitude + "");
            json.put(Params.LONGITUDE, longitude + "");
            json.put(Params.MY_VERSION, BioData.newInstance(this).getVersion() + "");
        } catch (JSONException e) {
            new ErrorLog().log("OtpVerifierActivity.register()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Registering...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Same flow as login, but it posts to register with the user name and without screen size.
        Server.fetch(this, Server.URL + "register", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String serviceType) {
                progressDialog.dismiss();
                processRegisterResponse(response);
            }
        });
    }

    private void processRegisterResponse(final Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(OtpVerifierActivity.this, R.string.no_network);
        } else if (!response.success) {
            // Both branches show the server message; an invalid code also moves focus back to the
            // input for another try.
            if (response.error_code.equalsIgnoreCase(Codes.INVALID_OTP)) {
                MessageDialog.showMessageDialog(OtpVerifierActivity.this, response.message);
                in_otp.requestFocus();
            } else {
                MessageDialog.showMessageDialog(OtpVerifierActivity.this, response.message);
            }
        } else {
            running = false;

            Intent intent = new Intent();
            intent.putExtra(Params.SUCCESS, true);

            try {
                // Only the exact string "1" counts as activated; "0", "true" or any other value
                // gives false. Because this runs first, a missing ACTIVATED key also skips every
                // session write and leaves the extra unset.
                if (response.data.getString(Params.ACTIVATED).equals("1")) {
                    intent.putExtra(Params.ACTIVATED, true);
                } else {
                    intent.putExtra(Params.ACTIVATED, false);
                }

                SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
                session.addString(Params.SESSION_ID, response.session_id);
                session.addString(Params.USER_ID, response.data.getString(Params.USER_ID));
                session.addString(Params.USER_NAME, response.data.getString(Params.USER_NAME));
                session.addString(Params.USER_EMAIL, response.data.getString(Params.USER_EMAIL));
                session.addString(Params.MOBILE, response.data.getString(Params.MOBILE));
                session.addString(Params.USER_PHOTO_URL, response.data.getString(Params.USER_PHOTO_URL));
                session.addString(Params.GENDER, response.data.getString(Params.GENDER));
                session.addString(Params.DOB, response.data.getString(Params.DOB));
                session.addString(Params.EXPIRY_DATE, response.data.getString(Params.EXPIRY_DATE));
                session.addString(Params.CITY_ID, response.data.getString(Params.CITY_ID));
                session.addBoolean(Params.NOTIFICATIONS, true);
                session.addBoolean(Params.NEWS_LETTER, true);
                session.addInt(Params.LAUNCH_TAB, 1);
                session.addInt(Params.IMAGE_QUALITY, 1);
            } catch (Exception ex) {
                new ErrorLog().log("OtpVerifierActivity.processRegisterResponse()", ex.toString());
            }

            // RESULT_OK is set even when reading the response data failed above.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Public entry for supplying a code from outside the screen; it fills the field and submits at
     * once, with the same length and purpose checks as the verify button.
     */
    public void loadOtp(String otp) {
        try {
            in_otp.setText(otp);
            verifyCode();
        } catch (Exception ex) {
            new ErrorLog().log("OtpVerifierActivity.loadOtp()", ex.toString());
        }
    }

    private void resendCode() {
        // Asks the server to send a fresh code to the same number; the progress dialog blocks the
        // screen until the answer arrives.
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.MOBILE, mobile);
            json.put(Params.PURPOSE, Codes.LOGIN);
        } catch (JSONException e) {
            new ErrorLog().log("OtpVerifierActivity.tryLogin()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Resending OTP");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(this, Server.URL + "send_otp", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String serviceType) {
                progressDialog.dismiss();
                handleResponse(response);
            }
        });
    }

    /**
     * Only a successful send while the timer has stopped restarts it; a failure leaves resend
     * enabled so the user can try again.
     */
    private void handleResponse(Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(OtpVerifierActivity.this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(OtpVerifierActivity.this, response.message);
        } else if (!running) {
            // 300000 ms is five minutes, shown at once by updateTime as 5:0 and then counting
            // 4:59, 4:58 on the following ticks.
            time = 300000;
            running = true;
            handler.sendEmptyMessageDelayed(0, 1000);
            // Disabled again so the click listener cannot fire until the new countdown ends.
            findViewById(R.id.act_otp_very_resend).setEnabled(false);
            updateTime();
        }
    }

    private void updateTime() {
        // Zero or a negative value shows the ready text.
        if (time <= 0) {
            tv_resend.setText("Resend Now");
        } else {
            // Integer division splits milliseconds into minutes and seconds, e.g. 90000 gives 1
            // and 30 and 65000 gives 1 and 5; seconds are not zero-padded, so the text reads 1:5.
            int minute = time / 60000;
            int second = (time % 60000) / 1000;
            tv_resend.setText("Resend in " + minute + ":" + second + " Minutes");
        }
    }
}
