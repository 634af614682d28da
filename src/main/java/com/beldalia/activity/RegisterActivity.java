/*
 * Registers a new user by phone number. The Go button validates the name and mobile, asks the
 * server whether that number already exists, and for any other reply starts phone verification.
 * Verification completes either directly or through the OTP screen's result, and then the
 * registration request runs. Location lookup starts in onCreate and runs alongside: the last known
 * fused location fills latitude and longitude, and a network LocationService reopens a settings
 * prompt whenever location is switched off. tryRegister must set mob before changeNumber and
 * register run, and cCode tracks the picker from creation onward.
 */
package com.beldalia.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.AuthCallback;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.beldalia.R;
import com.beldalia.database.BioData;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.CountryCodes;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.service.LocationService;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterActivity extends AppCompatActivity {
    private static int SMS = 108;
    /**
     * Both start at 0.0. tryRegister treats a latitude of 0.0 as "no fix yet" and calls getLoc
     * again, and register sends whatever values are held when it runs.
     */
    private double latitude = 0.0, longitude = 0.0;
    private EditText in_name, in_mobile;
    CheckBox policy;
    /**
     * Set only in tryRegister: the typed mobile with one leading '0' removed, so "07700900123"
     * becomes "7700900123". changeNumber's OTP intent and register read it later.
     */
    String mob;
    private GoogleApiClient client;
    SessionManager session;
    ProgressDialog progressDialog;
    private LocationManager locationManager = null;
    final Handler handler = new Handler();
    String from = "nochange";
    FirebaseAuth mAuth;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * The location prompt handed over by keepDialog, so that onStatusChanged can close it once
     * location is back on.
     */
    Dialog parent;
    AuthCallback authCallback;
    /**
     * Dialing prefix with the plus sign, such as "+44" for the GB default. It is static, so every
     * instance shares it and other classes can read it.
     */
    public static String cCode;
    CountryCodePicker countryCode;
    LocationService locationService;
    private LocationService.OnLocationListener listener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        // Session store opened under Codes.LOGIN. register writes the coordinates here, and
        // processRegisterResponse opens its own instance under the same key for the profile.
        session = SessionManager.newInstance(getApplicationContext(), Codes.LOGIN);
        mAuth = FirebaseAuth.getInstance();

        setContentView(R.layout.activity_register);
        countryCode = (CountryCodePicker) findViewById(R.id.country_code);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        in_name = (EditText) findViewById(R.id.act_reg_name);
        in_mobile = (EditText) findViewById(R.id.act_reg_mobile);
        policy = (CheckBox) findViewById(R.id.check_tc);

        // One dialog serves both server calls. register changes its message to "Registering..."
        // before reusing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking...");
        progressDialog.setCancelable(false);

        // Pre-fills the mobile field from the launching intent's Params.MOBILE extra. Any
        // exception is only logged, so the screen still opens with an empty field.
        try {
            Bundle data = getIntent().getExtras();
            if (data != null) {
                in_mobile.setText(data.getString(Params.MOBILE));
            }
        } catch (Exception ex) {
            new ErrorLog().log("RegisterActivity.onCreate()", ex.toString());
        }
        // Sets the default and then resets to it so the picker actually shows GB. cCode is read
        // right after, so it holds a prefix even if the user never opens the picker.
        countryCode.setDefaultCountryUsingNameCode("GB");
        countryCode.resetToDefaultCountry();
        cCode = countryCode.getSelectedCountryCodeWithPlus();

        findViewById(R.id.act_reg_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRegister();
            }
        });

        findViewById(R.id.act_reg_tnc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shopoffers.example/terms-conditions.html")));
            }
        });
        findViewById(R.id.act_reg_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shopoffers.example/privacy-policy.html")));
            }
        });
        // Keeps the shared cCode equal to the picker's current selection. changeNumber receives it
        // when verification starts.
        countryCode.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
               cCode = countryCode.getSelectedCountryCodeWithPlus();
            }
        });

        // App-indexing client. onStart connects it and onStop disconnects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        // Starts the location lookup at creation, so a fix may already be stored by the time the
        // user taps Go.
        getLoc();
    }

    /**
     * Builds a pick list from the countries.json asset and writes the chosen dial code into the
     * given TextView. codesList and namesList are filled in the same order, so the dialog's index
     * maps straight back to a code.
     */
    private void showCountryCode(final TextView codes) {
        try {
            JSONArray m_jArry = new JSONArray(loadJSONFromAsset(this));
            final ArrayList<CountryCodes> codesList = new ArrayList<CountryCodes>();
            ArrayList<String> namesList = new ArrayList<String>();

            // Every entry needs "name" and "dial_code" strings. A missing key throws
            // JSONException, which is caught below, and then no dialog is shown.
            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                CountryCodes codeModel = new CountryCodes();
                Log.d("Details-->", jo_inside.getString("name"));
                String name = jo_inside.getString("name");
                String code = jo_inside.getString("dial_code");

                //Add your values in your `CountryCodes` class.
                codeModel.setName(jo_inside.getString("name"));
                codeModel.setCode(jo_inside.getString("dial_code"));

                codesList.add(codeModel);
                // Shown text is the name, a space and the dial code, such as "United Kingdom +44".
                namesList.add(name + " " + code);

            }

            //Alert dialog to populate the list.

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(RegisterActivity.this, R.layout.list_item, namesList);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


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
     * Reads the whole asset with one read into a buffer sized by available(), then decodes it as
     * UTF-8. It returns null when the file cannot be opened or read.
     */
    public static String loadJSONFromAsset(Context context) {
        String json = null;
        try {

            InputStream is = context.getAssets().open("countries.json");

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

    public void forceCrash() {
        throw new RuntimeException("This is a crash");
    }

    /**
     * Asks for both location permissions only when neither is held. Request code 1 brings the
     * answer back to onRequestPermissionsResult.
     */
    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * The OK handler stores the dialog through keepDialog and opens the system location settings.
     * It does not close the dialog here.
     */
    private void checkLocation() {
        MessageDialog.showMessageDialog(this, "Please enable your location.", new MessageDialog.OkListener() {
            @Override
            public void onOkClicked(View v, Dialog parent) {
                keepDialog(parent);
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    void keepDialog(Dialog parent) {
        this.parent = parent;
    }

    /**
     * Checks only the GPS provider, so a device with only network location on reports false.
     */
    public boolean isGPSEnabled(Context mContext) {
        LocationManager lm = (LocationManager) mContext.getSystemService(mContext.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Takes a one-shot last location, then builds a LocationService on the network provider with a
     * 1000 ms interval (1 * 1000). Each call constructs a new service, and onCreate, the
     * permission result and tryRegister can all call it.
     */
    public void getLoc() {
        getLastLoc();
        new LocationService(this, LocationService.NETWORK_LOCATION, 1 * 1000, new LocationService.OnLocationListener() {
            @Override
            public void onLocationChanged(double lats, double longs) {
            }

            @Override
            public void onStatusChanged(boolean enabled) {
                if (enabled) {
                    // parent is assigned only in keepDialog(), which runs from the OK handler of the
                    // checkLocation dialog. That dialog stays on screen until location is reported
                    // as enabled again; before it was ever confirmed there is none to close.
                    if (parent != null) parent.dismiss();
                    Log.e("enable", "true");
                    // Location has just come back on, so the stored last location is read again.
                    getLastLoc();
                } else {
                    Log.e("enable", "false");
                    // Location was reported off, so the settings prompt is shown again.
                    checkLocation();

                }
            }
        });
    }

    /**
     * Uses the same test as checkPermission. If neither permission is held, it requests them and
     * returns. A grant then reaches onRequestPermissionsResult, which calls getLoc and comes back
     * here.
     */
    private void getLastLoc() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Passing the activity ties the listener to this activity's lifecycle. A null location
            // leaves the previous coordinates unchanged.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        Log.e("Provider's position", location.getLatitude() + " " + location.getLongitude());
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 matches both requestPermissions calls. grantResults[0] is the coarse
        // permission, because it is listed first. A request that was interrupted, and so came back
        // with no results, goes through checkPermission, which asks again only while neither
        // permission is held. A denial is not asked again.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLoc();
        } else if (grantResults.length == 0)
            checkPermission();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the font library's wrapper, so views inflated by this
        // activity get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 555 is the request code onCodeSent uses for the OTP screen. RESULT_OK from that screen
        // leads straight to register.
        if (requestCode == 555 && resultCode == RESULT_OK) {
            register();
        }
        // Only a result with Params.SUCCESS true acts. Params.ACTIVATED then picks the finish
        // screen or the activation screen, and the activation screen gets the typed mobile. The
        // flags clear the task, so Back does not return here.
        if (requestCode == Codes.REQUEST_REGISTER && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra(Params.SUCCESS, false)) {
                if (data.getBooleanExtra(Params.ACTIVATED, false)) {
                    Intent intent = new Intent(this, FinishRegistrationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, ActivationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(Params.MOBILE, in_mobile.getText().toString());
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Checks the name first, then the mobile, and stops at the first empty field. The location
     * refresh does not block the check, so the server call goes ahead with the coordinates held
     * now.
     */
    private void tryRegister() {
        if (latitude == 0.0) {
            getLoc();
        }
        if (in_name.getText().toString().isEmpty()) {
            MessageDialog.showMessageDialog(this, R.string.empty_name);
            in_name.requestFocus();

        } else if (in_mobile.getText().toString().isEmpty()) {
            MessageDialog.showMessageDialog(this, "Please enter mobile number.");
            in_mobile.requestFocus();
        } else {
            // Safe because the field was checked as non-empty above. Only one zero is dropped, so
            // "0044..." becomes "044...".
            if (in_mobile.getText().charAt(0) == '0') {
                mob = in_mobile.getText().toString().substring(1);
            } else {
                mob = in_mobile.getText().toString();
            }
            // A JSONException while filling the body is only logged, and the request is still
            // sent.
            JSONObject json = Server.jsonObject();
            try {
                json.put(Params.MOBILE, mob);
                json.put(Params.PURPOSE, Codes.REGISTER);
            } catch (JSONException e) {
                new ErrorLog().log("RegisterActivity.tryRegister()", e.toString());
            }

            // Shown before the request. handleResponse dismisses it on every branch.
            progressDialog.show();
            Server.fetch(this, Server.NEW_URL + "Is_User_Exists", json, "", new Server.OnResponseListener() {
                @Override
                public void onJSONResponse(Response response, String code) {
                    handleResponse(response);
                }
            });


        }
    }

    /**
     * A null response means no network. Codes.USER_ALREADY_EXIST is matched ignoring case. Any
     * other reply, including other error codes, goes on to phone verification with mob and the
     * current cCode.
     */
    private void handleResponse(Response response) {
        if (response == null) {
            progressDialog.dismiss();
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (response.error_code.equalsIgnoreCase(Codes.USER_ALREADY_EXIST)) {
            progressDialog.dismiss();
            // The message uses the raw typed text, not mob, so a leading zero still shows.
            MessageDialog.showMessageDialog(this, in_mobile.getText() + " is already registered.Please login to continue.", "Not Now", "Login Now", new MessageDialog.YesNoListener() {
                @Override
                public void onDecision(View v, Dialog parent, boolean des) {
                    parent.dismiss();
                    // When the listener reports des as false, the mobile goes back to the caller
                    // with RESULT_OK and this screen finishes. Otherwise the dialog just closes.
                    if (!des) {
                        Intent intent = new Intent();
                        intent.putExtra(Params.MOBILE, in_mobile.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        } else {
            progressDialog.dismiss();
            changeNumber(mob, cCode);
        }
    }

    /**
     * Verifies the full number, cCode followed by mob, such as "+44" + "7700900123" =
     * "+447700900123", with a 60 second timeout. Automatic completion calls register directly,
     * failure shows a toast, and a sent code opens OtpVerification for request 555. Any exception
     * while starting is only printed.
     */
    private void changeNumber(String phoneNumber, String ccode) {
        try {
            mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                    register();
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    Toast.makeText(RegisterActivity.this, "Verification Failed ! Please try again", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                    Intent intent = new Intent(RegisterActivity.this, OtpVerification.class);
                    intent.putExtra("id", id);
                    intent.putExtra("from", "login");
                    // Sends the field mob rather than the phoneNumber parameter. The only call
                    // passes mob, so the two match.
                    intent.putExtra("mobile", mob);
                    intent.putExtra("code", ccode);
                    startActivityForResult(intent, 555);
                }
            };
            PhoneAuthProvider.getInstance().verifyPhoneNumber(ccode + phoneNumber, 60, TimeUnit.SECONDS, this, mCallbacks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses with an empty default region, so the input must start with '+' and a country code. It
     * returns the national number, so "+447700900123" gives 7700900123. On a parse failure it
     * keeps and returns 1.
     */
    private long getPhone(String number_from_digit) {
        PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
        long number = 1;

        try {
            Phonenumber.PhoneNumber numberProto = instance.parse(number_from_digit, "");
            Log.e("Country code: ", numberProto.getCountryCode() + "     " + numberProto.getNationalNumber());
            number = numberProto.getNationalNumber();
        } catch (NumberParseException e) {
            Log.e("NumberParseException: ", e.toString());
        }

        return number;
    }

    /**
     * Sends the name, mob, device id, version and the coordinates as strings, so 0.0 is sent as
     * "0.0" when no fix arrived. The coordinates are also saved in the session before the request
     * goes out.
     */
    private void register() {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_NAME, in_name.getText().toString());
            json.put(Params.MOBILE, mob);
            json.put(Params.DEVICE_ID, BioData.newInstance(this).getDeviceId());
            json.put(Params.LATITUDE, "" + latitude);
            json.put(Params.LONGITUDE, "" + longitude);
            json.put(Params.MY_VERSION, "" + BioData.newInstance(this).getVersion());

            session.addString(Params.LATITUDE, "" + latitude);
            session.addString(Params.LONGITUDE, "" + longitude);
        } catch (JSONException e) {
            new ErrorLog().log("OtpVerifierActivity.register()", e.toString());
        }
        progressDialog.setMessage("Registering...");
        progressDialog.show();
        // Dismisses the progress dialog before handling, so both the error and success paths start
        // with it closed.
        Server.fetch(this, Server.NEW_URL + "Register_User", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String code) {
                progressDialog.dismiss();
                processRegisterResponse(response);
            }
        });
    }

    /**
     * A null response means no network. On failure, error_code itself is shown as the message
     * text.
     */
    private void processRegisterResponse(Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.error_code);
        } else {
            try {
                // Copies the profile fields one by one. A missing key throws and is caught below,
                // so the fields after it are skipped, but navigation to the finish screen still
                // happens.
                SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
                session.addString(Params.USER_ID, response.data.getString(Params.USER_ID));
                session.addString(Params.USER_NAME, response.data.getString(Params.USER_NAME));
                session.addString(Params.USER_EMAIL, response.data.getString(Params.USER_EMAIL));
                session.addString(Params.MOBILE, response.data.getString(Params.MOBILE));
                session.addString(Params.USER_PHOTO_URL, response.data.getString(Params.USER_PHOTO_URL));
                session.addString(Params.GENDER, response.data.getString(Params.GENDER));
                session.addString(Params.DOB, response.data.getString(Params.DOB));
                // Stores the value of the CITY_NAME key under the CITY_ID key.
                session.addString(Params.CITY_ID, response.data.getString(Params.CITY_NAME));
                // Default preferences for a new account: notifications and newsletter on, launch
                // tab 1, image quality 1.
                session.addBoolean(Params.NOTIFICATIONS, true);
                session.addBoolean(Params.NEWS_LETTER, true);
                session.addInt(Params.LAUNCH_TAB, 1);
                session.addInt(Params.IMAGE_QUALITY, 1);
                session.addBoolean(Params.IS_APPOINTMENT_ALLOWED, response.data.getBoolean(Params.IS_APPOINTMENT_ALLOWED));
            } catch (Exception ex) {
                new ErrorLog().log("OtpVerifierActivity.processRegisterResponse()", ex.toString());
            }
            Intent intent = new Intent(RegisterActivity.this, FinishRegistrationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Posts the session's user id with a fixed city value to update_profile.
     * handleUpdateCityResponse opens the finish screen on success and shows response.message on
     * failure.
     */
    private void updateCity() {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.USER_ID, SessionManager.newInstance(this, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.CITY_ID, "London");
        } catch (Exception e) {
            new ErrorLog().log("ProfileFragment.updateProfile()", e.toString());
        }
        Server.fetch(this, Server.NEW_URL + "update_profile", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String code) {
                handleUpdateCityResponse(response);
            }
        });
    }

    private void handleUpdateCityResponse(Response response) {
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.message);
        } else {
            Intent intent = new Intent(RegisterActivity.this, FinishRegistrationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Describes this page as a completed view action. onStart and onStop both build it, so the
     * start and end calls describe the same page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Register Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected before the indexing call that uses it.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The indexing session ends before the client it runs on is disconnected.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
