/*
 * Shows one shop's name, address, star rating and up to three phone numbers, all taken from the
 * launching Intent, and puts the shop on a map next to the user's own position. onCreate fills the
 * views, checks location access and asks the map fragment for its map. onMapReady keeps the map in
 * google_map. Once a location permission is held, activeLocation adds the shop marker and frames
 * the camera on the first location fix. Permission results and LocationService status changes
 * decide whether the map's my-location layer and the warning banner are shown. Phone taps go
 * through call, which may first pass through the permission callback before dialing.
 */
package com.beldalia.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.fargment.GoogleMapFragment;
import com.beldalia.service.LocationService;
import com.splunk.mint.Mint;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShopOnMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Key of the Intent extra that onCreate reads; the activity sets a layout and wires its views
     * only when that extra is true.
     */
    public static String SHOP_MODE = "view_mode";

    private boolean shop_mode = false;
    /**
     * Cleared on the first location fix, so the camera is framed once and later fixes leave it
     * where the user moved it.
     */
    private boolean isFirstTime = true;
    private String shop_id = "";
    /**
     * A value of 0.0 means "no shop position". onMapReady, activeLocation and its listener skip
     * the shop camera and marker unless both values are nonzero, so a point with latitude or
     * longitude exactly 0.0 is handled as having no position.
     */
    private double latitude = 0.0, longitude = 0.0;
    private ScrollView scrollView;
    private View location_warning;
    private GoogleMap googleMap;
    /**
     * Null until onMapReady runs. onRequestPermissionsResult checks it before calling
     * activeLocation, and the try in onlocation also absorbs a call made before the map is ready.
     */
    private GoogleMap google_map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "MINT_API_KEY");
        shop_mode = getIntent().getBooleanExtra(SHOP_MODE, false);
        if (shop_mode) {
            setContentView(R.layout.activity_shop_on_map);

            scrollView = (ScrollView) findViewById(R.id.act_shop_on_map_scroll);
            location_warning = findViewById(R.id.act_shop_on_map_location_warning);
            // Runs before the extras are read. It may request location permissions or start
            // LocationService straight away.
            checkLocation();

            // A missing extra makes getStringExtra return null, and the isEmpty or equals call on
            // it throws. Control then jumps to the catch, so the later fields, including latitude
            // and longitude, keep their defaults and no shop marker is drawn.
            try {
                shop_id = getIntent().getStringExtra(Params.SHOP_ID);
                ((TextView) findViewById(R.id.act_shop_on_map_shop_name)).setText(getIntent().getStringExtra(Params.SHOP_NAME));
                ((TextView) findViewById(R.id.act_shop_on_map_shop_add)).setText(getIntent().getStringExtra(Params.SHOP_ADDRESS));
                // A rating of "4", for example, shows four gold stars and one black one.
                setUpStars(getIntent().getStringExtra(Params.SHOP_RATING));
                // The same pattern repeats for all three numbers: a non-empty number fills its
                // text view and a tap on it calls that number, while an empty number hides its
                // whole box.
                if (!getIntent().getStringExtra(Params.SHOP_PHONE1).isEmpty()) {
                    ((TextView) findViewById(R.id.act_shop_on_map_shop_phone1)).setText(getIntent().getStringExtra(Params.SHOP_PHONE1));
                    findViewById(R.id.act_shop_on_map_shop_phone1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            call(getIntent().getStringExtra(Params.SHOP_PHONE1));
                        }
                    });
                } else {
                    findViewById(R.id.act_shop_on_map_shop_boxphone1).setVisibility(View.GONE);
                }
                if (!getIntent().getStringExtra(Params.SHOP_PHONE2).isEmpty()) {
                    ((TextView) findViewById(R.id.act_shop_on_map_shop_phone2)).setText(getIntent().getStringExtra(Params.SHOP_PHONE2));
                    findViewById(R.id.act_shop_on_map_shop_phone2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            call(getIntent().getStringExtra(Params.SHOP_PHONE2));
                        }
                    });
                } else {
                    findViewById(R.id.act_shop_on_map_shop_boxphone2).setVisibility(View.GONE);
                }
                if (!getIntent().getStringExtra(Params.SHOP_PHONE3).isEmpty()) {
                    ((TextView) findViewById(R.id.act_shop_on_map_shop_phone3)).setText(getIntent().getStringExtra(Params.SHOP_PHONE3));
                    findViewById(R.id.act_shop_on_map_shop_phone3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            call(getIntent().getStringExtra(Params.SHOP_PHONE3));
                        }
                    });
                } else {
                    findViewById(R.id.act_shop_on_map_shop_boxphone3).setVisibility(View.GONE);
                }
                // The 0.0 defaults keep the "no position" meaning when the coordinates are absent.
                latitude = getIntent().getDoubleExtra(Params.SHOP_LATITUDE, 0.0);
                longitude = getIntent().getDoubleExtra(Params.SHOP_LONGITUDE, 0.0);
            } catch (Exception ex) {
                // Views filled before the failure stay as they are. Only the exception text is
                // logged under this tag.
                new ErrorLog().log("ShopOnMapActivity(true)", ex.toString());
            }

            // Keep the scroll view from stealing touch gestures meant for the map
            ((GoogleMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.act_shop_on_map))
                    .setListener(new GoogleMapFragment.OnTouchListener() {
                        @Override
                        public void onTouch() {
                            scrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    });

            ((GoogleMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.act_shop_on_map))
                    .getMapAsync(ShopOnMapActivity.this);

            // The share button is wired after the map request, so it works even if filling the
            // views failed above.
            findViewById(R.id.act_shop_on_map_share_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareShop();
                }
            });
        }
    }

    /**
     * Request code for the call permission. It keeps that result apart from the location requests,
     * which use 1.
     */
    private static int CALL = 10;
    /**
     * Holds the last number tapped, with its spaces removed, for use by the dial prompt and by
     * onRequestPermissionsResult.
     */
    private String number_phone;

    private void call(final String number) {
        // Kept in a field, without spaces, so the permission callback can offer the same number
        // again. Without the call permission it is asked for first, and its result offers it.
        number_phone = number.replace(" ", "");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL);
            return;
        }
        // The prompt shows the number as it was passed, while the dial URI uses the stripped form.
        // For example, "050 123 4567" is shown, and "tel:0501234567" is dialed.
        MessageDialog.showMessageDialog(this, "Call " + number,
                "Yes", "No", new MessageDialog.YesNoListener() {
                    @Override
                    public void onDecision(View v, Dialog parent, boolean des) {
                        parent.dismiss();
                        if (des) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + number_phone));
                            startActivity(callIntent);
                        }
                    }
                });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The call permission's result (CALL), whatever its outcome, shows the call prompt again
        // for the number that was tapped.
        if (requestCode == CALL && number_phone != null) {
            MessageDialog.showMessageDialog(this, "Call " + number_phone,
                    "Yes", "No", new MessageDialog.YesNoListener() {
                        @Override
                        public void onDecision(View v, Dialog parent, boolean des) {
                            parent.dismiss();
                            if (des) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + number_phone));
                                try {
                                    startActivity(callIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            return;
        }
        // google_map is set only in onMapReady, which turns the location on itself once the map
        // is ready.
        if (google_map != null) activeLocation();
        // Reached for every result other than a call request, including code 1 from checkLocation
        // and onMapReady, whether or not the permission was granted.
        locService();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy's fonts apply to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void checkLocation() {
        ((TextView) location_warning.findViewById(R.id.location_warning_text)).setText(R.string.location_disabled);
        // The warning is shown only when neither fine nor coarse location is granted; either one
        // alone is enough.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1. Its result goes to onRequestPermissionsResult, which falls through
            // to activeLocation and locService.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            location_warning.setVisibility(View.VISIBLE);
            location_warning.findViewById(R.id.location_warning_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        } else {
            location_warning.setVisibility(View.GONE);
            // The settings button is wired in this branch too, because locService's status
            // callback can show the banner again later.
            location_warning.findViewById(R.id.location_warning_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            // A permission is already held, so location monitoring starts without waiting for a
            // permission result.
            locService();
        }

    }

    /**
     * Checks only the GPS provider, so a device that has network location alone counts as
     * disabled.
     */
    public boolean isGPSEnabled(Context mContext) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void locService() {
        // Hides the banner at once when GPS is on. Otherwise the banner keeps its current state
        // until LocationService reports a status.
        if (isGPSEnabled(getApplicationContext())) {
            location_warning.setVisibility(View.GONE);
        }
        // Position updates are ignored here; only status changes matter, and they switch the
        // banner and the map's location layer.
        new LocationService(this, LocationService.GPS_LOCATION, 1000, new LocationService.OnLocationListener() {
            @Override
            public void onLocationChanged(double lat, double lng) {
            }

            @Override
            public void onStatusChanged(boolean status) {
                // Both branches call onlocation, which reads the GPS state again itself, so status
                // decides only whether the banner is shown.
                if (status) {
                    location_warning.setVisibility(View.GONE);
                    onlocation();
                } else {
                    location_warning.setVisibility(View.VISIBLE);
                    onlocation();
                }
            }
        });
    }

    /**
     * Matches only the exact strings "1" to "5", each giving that many gold stars followed by
     * black ones. Any other value, such as "3.5" or "", hides all five stars. A null rating
     * throws, and the catch in onCreate takes it.
     */
    private void setUpStars(String rate) {
        if (rate.equals("1")) {
            ((ImageView) findViewById(R.id.act_shop_star1)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star2)).setImageResource(R.drawable.star_black);
            ((ImageView) findViewById(R.id.act_shop_star3)).setImageResource(R.drawable.star_black);
            ((ImageView) findViewById(R.id.act_shop_star4)).setImageResource(R.drawable.star_black);
            ((ImageView) findViewById(R.id.act_shop_star5)).setImageResource(R.drawable.star_black);
        } else if (rate.equals("2")) {
            ((ImageView) findViewById(R.id.act_shop_star1)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star2)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star3)).setImageResource(R.drawable.star_black);
            ((ImageView) findViewById(R.id.act_shop_star4)).setImageResource(R.drawable.star_black);
            ((ImageView) findViewById(R.id.act_shop_star5)).setImageResource(R.drawable.star_black);
        } else if (rate.equals("3")) {
            ((ImageView) findViewById(R.id.act_shop_star1)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star2)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star3)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star4)).setImageResource(R.drawable.star_black);
            ((ImageView) findViewById(R.id.act_shop_star5)).setImageResource(R.drawable.star_black);
        } else if (rate.equals("4")) {
            ((ImageView) findViewById(R.id.act_shop_star1)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star2)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star3)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star4)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star5)).setImageResource(R.drawable.star_black);
        } else if (rate.equals("5")) {
            ((ImageView) findViewById(R.id.act_shop_star1)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star2)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star3)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star4)).setImageResource(R.drawable.star_gold);
            ((ImageView) findViewById(R.id.act_shop_star5)).setImageResource(R.drawable.star_gold);
        } else {
            findViewById(R.id.act_shop_star1).setVisibility(View.INVISIBLE);
            findViewById(R.id.act_shop_star2).setVisibility(View.INVISIBLE);
            findViewById(R.id.act_shop_star3).setVisibility(View.INVISIBLE);
            findViewById(R.id.act_shop_star4).setVisibility(View.INVISIBLE);
            findViewById(R.id.act_shop_star5).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Gesture and my-location button settings are applied before the map is stored for the
        // other methods to use.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        google_map = googleMap;

        // Centers on the shop at zoom 12 at once, before any location fix can reframe the view.
        if (latitude != 0.0 && longitude != 0.0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
        }
        // Without either permission the request uses code 1. Because google_map is already set,
        // its result then calls activeLocation.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {
            activeLocation();
        }

    }

    /**
     * Follows the GPS state in both directions. A SecurityException from missing permission, or a
     * map that is still null, is caught and printed.
     */
    private void onlocation() {
        try {
            if (isGPSEnabled(getApplicationContext())) {
                google_map.setMyLocationEnabled(true);
            } else {
                google_map.setMyLocationEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike onlocation, this only turns the location layer on, and it also places the shop marker
     * and the first-fix camera listener.
     */
    private void activeLocation() {
        try {
            if (isGPSEnabled(getApplicationContext())) {
                google_map.setMyLocationEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (latitude != 0.0 && longitude != 0.0) {
            // Uses the same nonzero test as onMapReady, so the marker appears only when the shop
            // has coordinates.
            google_map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Shop"));
        }
        // On the first location fix, frame both the shop and the user, or just the user if no shop position
        google_map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (isFirstTime) {
                    isFirstTime = false;
                    if (latitude != 0.0 && longitude != 0.0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(new LatLng(latitude, longitude));
                        builder.include(new LatLng(location.getLatitude(),
                                location.getLongitude()));
                        // Fits both points with a 100-pixel padding, so a shop far from the user
                        // zooms out until both are visible.
                        google_map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));

                    } else {
                        // Zoom 15 is closer than the shop-only zoom of 12, because only the user's
                        // position needs to fit.
                        google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                location.getLongitude()), 15));
                    }
                }
            }
        });
    }

    /**
     * Builds plain text from the stored share message, a space, the share_shop string, shop_id and
     * "&deal=0". For example, shop_id "42" gives the message, then a space, then the share_shop
     * text followed by "42&deal=0".
     */
    private void shareShop() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String shareMessage = SessionManager.newInstance(ShopOnMapActivity.this, Codes.PREFERENCES).getString(Params.SHARE_MSG);
        String uri = " "+getResources().getString(R.string.share_shop) + shop_id + "&deal=0";
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + uri);
        sendIntent.setType("text/plain");
        // The chooser lets the user pick which app sends the text.
        startActivity(Intent.createChooser(sendIntent, "Jo App Deals"));
    }
}
