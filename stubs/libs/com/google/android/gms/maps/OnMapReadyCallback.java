// Stand-in for Google Play services' maps OnMapReadyCallback (not served for this app's host).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
