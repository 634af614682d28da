/*
 * Lists shops that take appointments near the user. checkLocation first reads the stored last
 * position and shows a warning when GPS is off. It then asks the fused client for the last known
 * fix and, once permission is granted, starts live LocationService updates. The stored position,
 * the last fix and each live update all write the shared latitude and longitude and call
 * fetchNearByAppointments. That method posts a Get_Deals request, and onJSONResponse replaces the
 * list with the shops returned. Tapping a row opens ShopDetailsActivity with that shop's bean.
 */
package com.beldalia.fargment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.beldalia.R;
import com.beldalia.activity.ShopDetailsActivity;
import com.beldalia.adapter.AppointmentShopAdapter;
import com.beldalia.beans.AppointmentShopBean;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.response.Response;
import com.beldalia.service.LocationService;
import com.beldalia.utility.JsonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives its own Get_Deals responses in onJSONResponse.
 */
public class NearByAppointment extends Fragment implements Server.OnResponseListener {

    ProgressDialog progressDialog;

    List<AppointmentShopBean> appointmentShopBeans;
    AppointmentShopAdapter appointmentShopAdapter;
    ListView shopList;

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_appointment, null, false);


        location_warning = view.findViewById(R.id.frag_near_by_location_warning);
        shopList = (ListView) view.findViewById(R.id.list);
        // Nested scrolling needs API 21, hence the RequiresApi mark on this method.
        shopList.setNestedScrollingEnabled(true);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please wait for a while...");
        progressDialog.setCancelable(false);

         // The client must exist before checkLocation runs, since checkLocation calls getLastLoc.
         fusedLocationProviderClient =
                 LocationServices.getFusedLocationProviderClient(getActivity());
         checkLocation();
        // Asks with the stored position that checkLocation read; getLastLoc asks again with a fix.
        fetchNearByAppointments();

        shopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The position indexes the list from the last response, which also backs the
                // adapter, so rows and beans line up.
                AppointmentShopBean appointmentShopBean = appointmentShopBeans.get(position);

                Intent intent = new Intent(getContext(), ShopDetailsActivity.class);
                // The bean is passed in the extras, so AppointmentShopBean must be Parcelable or
                // Serializable.
                intent.putExtra("shopBean", appointmentShopBean);
                startActivity(intent);

            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 matches the requests in checkLocation and getLastLoc. On grant, the check
        // runs again so the lookup and live updates start; an empty or denied result changes nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view starts its own updates in checkLocation; they end with it.
        if (locationService != null) {
            locationService.stop();
        }
    }

    private View location_warning;
    private LocationService locationService;

    /**
     * Both start at 0.0 and are replaced by the stored position, the last known fix or a live
     * update. A fetch sends whatever values they hold at that moment.
     */
    private double latitude = 0.0, longitude = 0.0;


    private void checkLocation() {

        try{
            // A missing or non-numeric stored value is caught, leaving the coordinates as they
            // were.
            latitude = Double.parseDouble(SessionManager.newInstance(getContext(), Codes.LOGIN).getString(Params.LAST_LAT));
            longitude = Double.parseDouble(SessionManager.newInstance(getContext(), Codes.LOGIN).getString(Params.LAST_LONG));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        ((TextView)location_warning.findViewById(R.id.location_warning_text)).setText(R.string.location_disabled);
        // Only the GPS provider counts, so with GPS off the warning shows even if other providers
        // are on.
        if (isGPSEnabled(getActivity())) {
            location_warning.setVisibility(View.GONE);
        } else {
            location_warning.setVisibility(View.VISIBLE);
        }
        location_warning.findViewById(R.id.location_warning_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the last fix before leaving for the system location settings screen.
                getLastLoc();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        getLastLoc();
        // If neither permission is granted, both are requested with code 1 and LocationService is
        // not started in this call; onRequestPermissionsResult runs the check again on a grant.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        // The listener keeps the warning and the shop list in step with the provider's status and
        // position.
        locationService = new LocationService(getContext(), LocationService.GPS_LOCATION, 1000, new LocationService.OnLocationListener() {
            @Override
            public void onStatusChanged(boolean status) {
                if (!status) {
                    location_warning.setVisibility(View.VISIBLE);
                } else {
                    location_warning.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLocationChanged(double lat, double lon) {
                // The shops are fetched again around the new position.
                latitude = lat;
                longitude = lon;
                fetchNearByAppointments();
            }
        });

    }

    public boolean isGPSEnabled(Context mContext) {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Needs a non-null context; checkLocation passes getActivity().
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    FusedLocationProviderClient fusedLocationProviderClient;

    private void getLastLoc() {
        // With neither permission granted, it asks for both and returns without a lookup.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // A null fix, as when no position is known yet, is ignored.
                if (location != null) {
                    Log.e("Provider's position", location.getLatitude() + " " + location.getLongitude());
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    fetchNearByAppointments();

                }
            }
        });
    }
    /**
     * Always asks for page 1 of 20 shops sorted by location, with an empty search and category.
     * Coordinates are sent as strings, e.g. "0.0" when no position is known yet.
     */
    public void fetchNearByAppointments() {
        try {
            JSONObject json = new JSONObject();
            try {
                json.put(Params.USER_ID, SessionManager.newInstance(getContext(), Codes.LOGIN).getString(Params.USER_ID));
                json.put(Params.LATITUDE, "" + latitude);
                json.put(Params.LONGITUDE, "" + longitude);
                json.put(Params.PAGE, "1");
                json.put(Params.LIMIT, "20");
                json.put(Params.SEARCH_QUERY, "");
                json.put(Params.CAT_ID, "");
                json.put(Params.SORT_BY, Codes.LOCATION);
                json.put("IsAppointment", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each call shows the dialog; several fixes in a row send several requests, and each
            // response dismisses it.
            progressDialog.show();
            // The code "getDeals" comes back to onJSONResponse, which does not read it.
            Server.fetch(getContext(), Server.NEW_URL + "Get_Deals", json, "getDeals", this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onJSONResponse(Response response, String code) {
        try {
            // Dismissed first so every outcome, including a null response, closes the dialog.
            progressDialog.dismiss();
            if (response == null) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            } else if (!response.success) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            } else {
                // When data is null, the existing list and adapter stay. A missing "deals" array
                // throws, and is caught below with the same toast.
                if (response.data != null) {
                    appointmentShopBeans = JsonUtil.getAppointmnetShopsFromJsonArray(response.data.getJSONArray("deals"));
                     appointmentShopAdapter = new AppointmentShopAdapter(getContext(), R.layout.appointment_nearby_item, appointmentShopBeans);
                    shopList.setAdapter(appointmentShopAdapter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The list's context, as this may run after the fragment has left its activity.
            Toast.makeText(shopList.getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }
}
