/*
 * Verifies a one-time code typed by the user and reports the outcome to the calling activity
 * through a result Intent that carries Params.SUCCESS. Intent extras choose the path. When from is
 * email, the typed code is compared with a code passed in. Otherwise it is paired with a Firebase
 * phone verification id into a credential and signed in with FirebaseAuth. After a phone sign-in
 * with second equal to 2, the new mobile number is posted to the server's update_profile endpoint
 * and stored in the login session before returning. The resend button requests a fresh SMS code,
 * whose callback replaces the stored verification id, and a shared time field in milliseconds
 * drives the resend countdown text.
 */
package com.beldalia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.CountryCodes;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OtpVerification extends AppCompatActivity {

    FirebaseAuth mAuth;
    EditText otp;
    LinearLayout send;
    TextView resend,resendText;
    /**
     * Firebase verification id used to build the phone credential; it starts from the id extra and
     * is replaced whenever onCodeSent delivers a new one.
     */
    String id;
    /**
     * Empty by default, so the from.equals check in the verify click still works when no extras
     * arrive; it is only set on the email path.
     */
    String from = "";
    /**
     * Expected code for the email path, copied from the otp extra; the typed text must match it
     * exactly, including case and spaces.
     */
    String otpv = "";
    ProgressDialog progressDialog;
    TextView tv_resend;
    PhoneAuthProvider.ForceResendingToken token;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    CountDownTimer countDownTimer;
    TextView codes;
    String mobile;
    /**
     * Mode flag read from the second extra; only the value 2 makes a successful phone sign-in go
     * on to update the stored mobile number.
     */
    int second = 0;

    /**
     * These come from the mobile and code extras and are joined with no separator when a code is
     * resent, e.g. code +91 and mobile 9876543210 give +919876543210.
     */
    String phoneNumber, cCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verifier);
        mAuth = FirebaseAuth.getInstance();
        otp = findViewById(R.id.act_otp_very_otp);
        send = findViewById(R.id.act_otp_very_verify);
        resend = findViewById(R.id.resend);
        tv_resend = findViewById(R.id.act_otp_very_resend_text);
        resendText=findViewById(R.id.act_otp_sent_to_text);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking...");
        progressDialog.setCancelable(false);

        phoneNumber = getIntent().getStringExtra("mobile");
        cCode = getIntent().getStringExtra("code");
        resendText.setText("OTP sent to "+phoneNumber+".\n" +
                "If not received yet");
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("from").equals("email")) {
                from = getIntent().getExtras().getString("from");
                otpv = getIntent().getExtras().getString("otp");
            }
            // An email launch also falls into the else branch, since it is not login, so id,
            // second and mobile are read for it as well; the email path never uses them
            // afterwards.
            if (getIntent().getExtras().getString("from").equals("login")) {
                id = getIntent().getExtras().getString("id");
                // The login path reads only id and restricts the field to numeric input; second
                // stays 0, so a successful sign-in just returns success.
                otp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            } else {
                id = getIntent().getExtras().getString("id");
                // getInt returns 0 when second is absent, which selects the plain success result
                // after sign-in.
                second = getIntent().getExtras().getInt("second");
                mobile = getIntent().getExtras().getString("mobile");
            }

        }


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otp_verify = otp.getText().toString();
                // Empty input is rejected first, so neither path ever compares or sends an empty
                // code.
                if (otp_verify.isEmpty()) {

                    Toast.makeText(OtpVerification.this, "Please enter OTP.", Toast.LENGTH_SHORT).show();
                } else if (from.equals("email")) {

                    verifyEmail(otp_verify);

                } else {
                    Log.e("code with phone===", "verifying code");
                    verify(otp_verify);
                }
            }
        });
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a new SMS code first; the button stays hidden until the 30-second
                // countdown below finishes and shows it again.
                sendCode(phoneNumber, cCode);
                resend.setVisibility(View.GONE);
                // time is reset here and is shared with the Handler tick chain, which also
                // subtracts 1000 from it while running.
                time = 30000;
                countDownTimer = new CountDownTimer(30000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        time = time - 1000;


                        // Integer split of the remaining milliseconds: 29000 gives 0 minutes and
                        // 29 seconds; seconds are not zero-padded, so 5000 shows as 0:5.
                        int minute = time / 60000;
                        int second = time % 60000 / 1000;
                        tv_resend.setText("Resend in " + minute + ":" + second + " Minutes");
                    }

                    public void onFinish() {
                        tv_resend.setText("Resend Now");
                        resend.setVisibility(View.VISIBLE);
                    }
                };
                countDownTimer.start();

            }
        });
    }

    private void verifyEmail(String get_otp) {

        Log.e("otp", "verifying email OTP");
        // Both outcomes finish with RESULT_OK, so callers must read the Params.SUCCESS extra to
        // tell a match from a mismatch.
        if (get_otp.equals(otpv)) {
            Intent intent = new Intent();
            intent.putExtra(Params.SUCCESS, true);
            setResult(RESULT_OK, intent);
            finish();
        } else {


            Toast.makeText(this, "Authantication Failed", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra(Params.SUCCESS, false);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Starts Firebase phone verification for code + phoneNumber with a 60-second timeout bound to
     * this activity; results arrive only through mCallbacks, and exceptions thrown while starting
     * are just printed.
     */
    private void sendCode(String phoneNumber, String code) {
        try {

            mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {

                    Log.d("on verify completed", "onVerificationCompleted:" + credential);

                    // Automatic verification skips manual entry and goes straight to sign-in with
                    // the supplied credential.
                    signInWithPhoneAuthCredential(credential);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    Log.e("on verify", "onVerificationFailed", e);
                    // Shows the Firebase error text to the user; the activity stays open, so the
                    // code can be resent.
                    MessageDialog.showMessageDialog(OtpVerification.this, e.getMessage());
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {

                    } else if (e instanceof FirebaseTooManyRequestsException) {

                    }
                }


                @Override
                public void onCodeSent(String verificationId,
                                       PhoneAuthProvider.ForceResendingToken token) {
                    Log.d("on code", "onCodeSent:" + verificationId);
                    // Replacing id makes the next verify call use the verification id of this
                    // latest request.
                    id = verificationId;

                }
            };
            PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(code + phoneNumber,
                            60, TimeUnit.SECONDS, this,
                            mCallbacks);

        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    private void showCountryCode() {
        try {
            JSONArray m_jArry = new JSONArray(loadJSONFromAsset());
            ArrayList<CountryCodes> codesList = new ArrayList<>();
            ArrayList<String> namesList = new ArrayList<>();
            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                CountryCodes codeModel = new CountryCodes();
                Log.d("Details-->", jo_inside.getString("name"));
                String name = jo_inside.getString("name");
                String code = jo_inside.getString("dial_code");
                codeModel.setName(jo_inside.getString("name"));
                codeModel.setCode(jo_inside.getString("dial_code"));
                codesList.add(codeModel);
                namesList.add(name + " " + code);

            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item, namesList);
            AlertDialog.Builder builder = new AlertDialog.Builder(OtpVerification.this);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strName = codesList.get(which).getCode();
                    codes.setText(strName);
                }
            });
            builder.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole countries.json asset as UTF-8 text into one buffer sized by available();
     * returns null if opening or reading throws an IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("countries.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    private void verify(String otp) {
        // getCredential only pairs the verification id with the typed code; the check against
        // Firebase happens in signInWithPhoneAuthCredential.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(id, otp);
        signInWithPhoneAuthCredential(credential);


    }

    private void signInWithPhoneAuthCredential(final PhoneAuthCredential credential) {

        // The listener is scoped to this activity, so Firebase drops it when the activity stops
        // and a late result does not touch a stopped screen.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("success", "signInWithCredential:success");

                            task.getResult().getUser();
                            // second equal to 2 marks a number change: the activity stays open
                            // until the server confirms the update.
                            if (second == 2) {
                                updateNumber(mobile);
                            } else {


                                Intent intent = new Intent();
                                intent.putExtra(Params.SUCCESS, true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w("fail", "signInWithCredential:failure", task.getException());
                            // A failure only shows a toast and leaves the activity open for
                            // another try; no result is set.
                            Toast.makeText(OtpVerification.this, "Please enter valid OTP.", Toast.LENGTH_SHORT).show();
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                            }
                        }
                    }
                });
    }

    /**
     * Posts the user id from the login session and the new number to update_profile; if building
     * the JSON throws, the error is logged and the request is still sent with whatever fields were
     * added.
     */
    private void updateNumber(String mobile) {


        JSONObject json = Server.jsonObject();
        try {


            json.put(Params.USER_ID, SessionManager.newInstance(this, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.MOBILE, mobile);


        } catch (Exception e) {
            new ErrorLog().log("ProfileFragment.updateProfile()", e.toString());
        }
        // This local dialog shadows the Checking field; it is dismissed in the response callback
        // before the response is handled.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Updating...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(this, Server.NEW_URL+"update_profile", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String encodedJSON) {
                progressDialog.dismiss();
                handleUpdateResponse(response);
            }
        });

    }

    private void handleUpdateResponse(Response response) {
        // A null response is treated as no network; an unsuccessful one is reported as the number
        // already being registered, and the activity stays open in both cases.
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, "Mobile number is already registered, please try another.");
        } else {
            SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);

            try {
                // Stores the mobile the server returned, not the one sent; if data lacks it, the
                // error is only logged and the activity still returns success.
                session.addString(Params.MOBILE, response.data.getString(Params.MOBILE));
                Toast.makeText(this, "changed", Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                new ErrorLog().log("ProfileFragment.handleUpdateResponse()", e.toString());
            }
            Intent intent = new Intent();
            intent.putExtra(Params.SUCCESS, true);
            setResult(RESULT_OK, intent);
            finish();

        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the custom fonts apply to the views inflated
        // later in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Remaining countdown in milliseconds, starting at 30 seconds; both the Handler ticks and the
     * resend timer subtract from it.
     */
    private int time = 30000;
    /**
     * Cleared once time reaches zero, which ends the tick chain by stopping further re-posts.
     */
    private boolean running = true;
    /**
     * Each message is one tick: subtract a second, refresh the label, and re-post itself one
     * second later while running is true.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            time = time - 1000;
            updateTime();
            if (time <= 0) {
                // Countdown finished: stop ticking and enable resend
                running = false;
                // Enables the act_otp_very_resend view once the countdown has run out.
                findViewById(R.id.act_otp_very_resend).setEnabled(true);

            }
            if (running) {

                handler.sendEmptyMessageDelayed(0, 1000);

            }
        }
    };

    @Override
    protected void onStart() {
        // Schedules the first tick one second after the activity becomes visible; each later tick
        // is posted by handleMessage.
        handler.sendEmptyMessageDelayed(0, 1000);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // onStart starts the tick chain again, so a return does not run a second one.
        handler.removeMessages(0);
        super.onStop();
    }

    private void updateTime() {

        // At zero or below, the label reads Resend Now and the resend button is shown; otherwise
        // it shows minutes and seconds, e.g. 15000 gives Resend in 0:15 Minutes.
        if (time <= 0) {
            tv_resend.setText("Resend Now");
            resend.setVisibility(View.VISIBLE);
        } else {
            int minute = time / 60000;
            int second = time % 60000 / 1000;
            tv_resend.setText("Resend in " + minute + ":" + second + " Minutes");
        }
    }

    /*
     *
     * interface for dialog button click.
     *
     * */

    public interface DialogClick {

        void onClick(int i);
    }
}
