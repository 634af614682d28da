/*
 * Wraps the platform LocationManager so a caller gets latitude and longitude pairs and provider
 * on/off changes through OnLocationListener. The constructor picks the GPS or network provider
 * from the mode and registers itself for updates only when a location permission is granted;
 * stop() unregisters. Each fix is saved as strings under the last-latitude and last-longitude keys
 * of the login session before the listener is called.
 */
package com.beldalia.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

public class LocationService implements LocationListener {
	/**
	 * Mode values for the constructor's second argument; any other value registers no updates at
	 * all.
	 */
	public static int GPS_LOCATION = 1;
	public static int NETWORK_LOCATION = 2;
	
	private LocationManager locationManager = null;
	private OnLocationListener listener = null;
	private int mode = NETWORK_LOCATION;
	private int interval = 1000;
	private Context context;

	SessionManager	session;

	public interface OnLocationListener {
		public void onLocationChanged(double lat, double lng);

		public void onStatusChanged(boolean enabled);
	}
	
	/**
	 * The interval i is the minimum time in milliseconds between updates, paired with a fixed
	 * 100-metre minimum distance; l must be non-null because every callback calls it without a
	 * check.
	 */
	public LocationService(Context c, int m, int i, OnLocationListener l) {
		context = c;
		mode = m;
		interval = i;
		listener = l;

		session = SessionManager.newInstance(context, Codes.LOGIN);
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		if(m == GPS_LOCATION) {
			// GPS mode returns early when neither fine nor coarse permission is held, leaving the
			// object built but never receiving updates.
			if (	ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// no location permission granted
				return;
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, i, 100, this);
		}
		if(m == NETWORK_LOCATION && (
				ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, i, 100, this);
		}
	}

	public void stop() {
		try {
			// On a second call locationManager is already null, so the exception raised here is
			// caught and logged.
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		catch (Exception e) {
			new ErrorLog().log("LocationService.stop()", e.toString());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The position is stored before the listener runs, so the saved values are current inside
		// it.
		SessionManager.newInstance(context, Codes.LOGIN).addString(Params.LAST_LAT, "" + location.getLatitude());
		SessionManager.newInstance(context, Codes.LOGIN).addString(Params.LAST_LONG, "" + location.getLongitude());
		listener.onLocationChanged(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {
		listener.onStatusChanged(true);
	}

	@Override
	public void onProviderDisabled(String s) {
		listener.onStatusChanged(false);
	}
}
