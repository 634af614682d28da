/*
 * Loads the profile fields from the LOGIN session into the form, then offers three flows. Save
 * posts the form to update_profile and, on success, writes the returned profile back to the
 * session and finishes with a result. A mobile change starts phone verification through
 * PhoneAuthProvider and hands the verification id to OtpVerification, which saves the number. An
 * e-mail change asks Send_Email_Otp for a code and lets OtpVerification check it. It then posts
 * only the e-mail to update_profile and stays open, with new_email carrying the address across
 * that round trip.
 */
package com.beldalia.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the mobile and edits the profile (update_profile). The mobile and the e-mail change only
 * through a code checked by OtpVerification.
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * Raised after a save; HomeActivity reloads the drawer photo and clears it.
     */
    public static int change = 0;

    /**
     * Request codes that let onActivityResult tell the mobile and e-mail verifications apart.
     */
    private static int ACT_MOBILE = 1031;
    private static int ACT_EMAIL = 1032;

    private SessionManager session;
    private TextView tv_mobile, tv_email;
    private EditText in_name, in_dob, in_city;
    private RadioButton male, female;
    /**
     * The e-mail waiting for its code to be checked.
     */
    private String new_email = "";
    /**
     * Replaced on each change-number attempt, so only the latest attempt's callbacks are kept
     * here.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        session = SessionManager.newInstance(this, Codes.LOGIN);

        tv_mobile = (TextView) findViewById(R.id.act_profile_mobile);
        tv_email = (TextView) findViewById(R.id.act_profile_email);
        in_name = (EditText) findViewById(R.id.act_profile_name);
        in_dob = (EditText) findViewById(R.id.act_profile_dob);
        in_city = (EditText) findViewById(R.id.act_profile_city);
        male = (RadioButton) findViewById(R.id.act_profile_male);
        female = (RadioButton) findViewById(R.id.act_profile_female);

        // Every field comes from the session, so the form shows whatever the last login or update
        // stored.
        tv_mobile.setText(session.getString(Params.MOBILE));
        tv_email.setText(session.getString(Params.USER_EMAIL));
        in_name.setText(session.getString(Params.USER_NAME));
        in_dob.setText(session.getString(Params.DOB));
        // HomeActivity treats "null" as a missing city.
        if (!session.getString(Params.CITY_ID).equals("null")) {
            in_city.setText(session.getString(Params.CITY_ID));
        }
        // Any other stored gender leaves both buttons unchecked.
        if (session.getString(Params.GENDER).equalsIgnoreCase("Male")) {
            male.setChecked(true);
        } else if (session.getString(Params.GENDER).equalsIgnoreCase("Female")) {
            female.setChecked(true);
        }

        findViewById(R.id.act_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        findViewById(R.id.act_profile_change_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askMobile();
            }
        });
        findViewById(R.id.act_profile_change_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askEmail();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void saveProfile() {
        // Only the name is required. An empty date of birth or city is sent as "".
        if (in_name.getText().toString().trim().isEmpty()) {
            MessageDialog.showMessageDialog(this, R.string.empty_name);
            in_name.requestFocus();
            return;
        }
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_ID, session.getString(Params.USER_ID));
            json.put(Params.USER_NAME, in_name.getText().toString().trim());
            // Female is tested first. With neither button checked, the gender is sent as "".
            json.put(Params.GENDER, female.isChecked() ? "Female" : male.isChecked() ? "Male" : "");
            json.put(Params.DOB, in_dob.getText().toString().trim());
            json.put(Params.CITY_ID, in_city.getText().toString().trim());
        } catch (JSONException e) {
            new ErrorLog().log("ProfileActivity.saveProfile()", e.toString());
        }
        // true means a successful save leaves this screen with a result.
        updateProfile(json, true);
    }

    /**
     * Sends update_profile and stores the profile it answers. A save of the form then returns to
     * the caller; an e-mail change stays on this screen.
     */
    private void updateProfile(JSONObject json, final boolean close) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Updating...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(this, Server.NEW_URL + "update_profile", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                progressDialog.dismiss();
                // close is passed through so the same response handler serves both the form save
                // and the e-mail change.
                handleUpdateResponse(response, close);
            }
        });
    }

    private void handleUpdateResponse(Response response, boolean close) {
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.message);
        } else {
            // Same keys as the login session; a missing one skips the keys after it.
            try {
                session.addString(Params.USER_NAME, response.data.getString(Params.USER_NAME));
                session.addString(Params.USER_EMAIL, response.data.getString(Params.USER_EMAIL));
                session.addString(Params.MOBILE, response.data.getString(Params.MOBILE));
                session.addString(Params.USER_PHOTO_URL, response.data.getString(Params.USER_PHOTO_URL));
                session.addString(Params.GENDER, response.data.getString(Params.GENDER));
                session.addString(Params.DOB, response.data.getString(Params.DOB));
                session.addString(Params.CITY_ID, response.data.getString(Params.CITY_ID));
            } catch (Exception ex) {
                new ErrorLog().log("ProfileActivity.handleUpdateResponse()", ex.toString());
            }
            // Set even if a missing key cut the stores short, since the server accepted the
            // update.
            change = 1;
            if (close) {
                Intent intent = new Intent();
                // The caller receives SUCCESS true along with RESULT_OK.
                intent.putExtra(Params.SUCCESS, true);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Read back from the session, so it shows the e-mail just stored from the
                // response.
                tv_email.setText(session.getString(Params.USER_EMAIL));
            }
        }
    }

    private void askMobile() {
        // The dialog returns the country code and the number separately. They are joined only for
        // verification.
        MessageDialog.showMessageDialogChangeNumber(this, session.getString(Params.MOBILE), 1, new MessageDialog.Ok1Listener() {
            @Override
            public void onOkClicked(View v, Dialog d, String code, String number) {
                // Trimmed before the empty check, so an entry of only spaces is rejected and the
                // dialog stays open.
                number = number.trim();
                if (number.isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Please enter mobile number.", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog closes only once a number will actually be verified.
                    d.dismiss();
                    // A leading trunk zero is dropped, as RegisterActivity does.
                    if (number.charAt(0) == '0') {
                        number = number.substring(1);
                    }
                    changeNumber(code, number);
                }
            }
        });
    }

    private void changeNumber(final String code, final String number) {
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // The new number is saved by OtpVerification once the code is entered there.
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // Nothing is saved on failure; the user can start the change again.
                Toast.makeText(ProfileActivity.this, "Verification Failed ! Please try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                // "second" 2 makes OtpVerification save the number with update_profile.
                Intent intent = new Intent(ProfileActivity.this, OtpVerification.class);
                intent.putExtra("id", id);
                intent.putExtra("from", "profile");
                // The code and the number go across unjoined, and OtpVerification stores the
                // number.
                intent.putExtra("second", 2);
                intent.putExtra("mobile", number);
                intent.putExtra("code", code);
                startActivityForResult(intent, ACT_MOBILE);
            }
        };
        // Verifies code + number with a 60-second timeout. For example, code "+1" and number
        // "2345" are sent as "+12345".
        PhoneAuthProvider.getInstance().verifyPhoneNumber(code + number, 60, TimeUnit.SECONDS, this, mCallbacks);
    }

    private void askEmail() {
        MessageDialog.showMessageDialogChangeEmail(this, session.getString(Params.USER_EMAIL), 0, new MessageDialog.YesNoListenerEmail() {
            @Override
            public void onDecision(View v, Dialog d, boolean positive, String email) {
                // Cancel just closes the dialog. OK with an empty e-mail shows a toast and keeps
                // the dialog open.
                if (!positive) {
                    d.dismiss();
                } else if (email.isEmpty()) {
                    Toast.makeText(ProfileActivity.this, "Please enter e-mail.", Toast.LENGTH_SHORT).show();
                } else {
                    d.dismiss();
                    sendEmailOtp(email);
                }
            }
        });
    }

    private void sendEmailOtp(String email) {
        // Kept before the request so that onActivityResult can send the same address once the code
        // checks out.
        new_email = email;
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_ID, session.getString(Params.USER_ID));
            json.put(Params.USER_EMAIL, email);
        } catch (JSONException e) {
            new ErrorLog().log("ProfileActivity.sendEmailOtp()", e.toString());
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending OTP...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(this, Server.NEW_URL + "Send_Email_Otp", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                progressDialog.dismiss();
                handleEmailOtpResponse(response);
            }
        });
    }

    private void handleEmailOtpResponse(Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.message);
        } else {
            // OtpVerification compares the entered code with "otp"; "mobile" only fills its
            // "OTP sent to" line.
            Intent intent = new Intent(this, OtpVerification.class);
            intent.putExtra("from", "email");
            intent.putExtra("otp", response.otp);
            intent.putExtra("mobile", new_email);
            startActivityForResult(intent, ACT_EMAIL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled mobile verification leaves the shown number unchanged.
        if (requestCode == ACT_MOBILE && resultCode == RESULT_OK) {
            // OtpVerification has saved the new mobile in the login session.
            tv_mobile.setText(session.getString(Params.MOBILE));
        } else if (requestCode == ACT_EMAIL && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra(Params.SUCCESS, false)) {
            // Only the id and the new e-mail are sent; no other field of the form goes with them.
            // The branch needs SUCCESS true in the result data, not RESULT_OK alone.
            JSONObject json = Server.jsonObject();
            try {
                json.put(Params.USER_ID, session.getString(Params.USER_ID));
                json.put(Params.USER_EMAIL, new_email);
            } catch (JSONException e) {
                new ErrorLog().log("ProfileActivity.onActivityResult()", e.toString());
            }
            // false keeps the screen open, and handleUpdateResponse then shows the stored e-mail.
            updateProfile(json, false);
        }
    }
}
