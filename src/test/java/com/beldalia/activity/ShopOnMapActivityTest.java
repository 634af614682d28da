/*
 * Tests the map screen for a shop, opened from the location icon on shop 4's page. The screen
 * shows the name, address and star rating, a marker and camera on the shop, the user's location,
 * phone buttons that ask for the call permission, and a share intent. The second test checks that
 * a location permission answer arriving before the map is ready still takes effect once the map
 * comes. mapOf gets the GoogleMap by asking the screen's map fragment for it, and both tests read
 * the map through it.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.ImageView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;
import com.beldalia.fargment.GoogleMapFragment;
import com.beldalia.fargment.ShopFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The shop on the map, from the shop's location icon. */
public class ShopOnMapActivityTest extends AppTest {

    @Test
    public void locationIconShowsTheShopOnTheMapWithStarsPhonesAndShare() throws Exception {
        loginAs("1");
        giveLocation(51.50, -0.12);
        HomeActivity home = startHome("deal");
        // A share prefix is stored in preferences before the shop opens, so the share text below
        // starts with it.
        SessionManager.newInstance(home, Codes.PREFERENCES).addString(Params.SHARE_MSG, "Look:");
        // takeAction with Codes.SHOP and id 4 opens that shop's fragment inside home.
        home.takeAction(Codes.SHOP, "4", "");
        settle();
        fragment(home.getSupportFragmentManager(), ShopFragment.class).getView().findViewById(R.id.location).performClick();
        ShopOnMapActivity map = Robolectric.buildActivity(ShopOnMapActivity.class, nextStarted(home)).setup().get();
        settle();

        assertEquals("Style Street", text(map.getWindow().getDecorView(), R.id.act_shop_on_map_shop_name));
        assertEquals("210 Oxford Street, London", text(map.getWindow().getDecorView(), R.id.act_shop_on_map_shop_add));
        // Ratings 2 and 3 make 3 stars.
        assertEquals(R.drawable.star_gold, shadowOf(((ImageView) map.findViewById(R.id.act_shop_star3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_black, shadowOf(((ImageView) map.findViewById(R.id.act_shop_star4)).getDrawable()).getCreatedFromResId());

        GoogleMap shown = mapOf(map);
        // The first marker is the shop, titled "Shop".
        LatLng shop = shown.getMarkers().get(0).getPosition();
        assertEquals("Shop", shown.getMarkers().get(0).getTitle());
        assertEquals(51.5154, shop.latitude, 1e-9);
        assertEquals(-0.141, shop.longitude, 1e-9);
        // The camera starts on the shop's latitude at zoom 12, with the my-location layer on.
        assertEquals(shop.latitude, shown.getCameraTarget().latitude, 1e-9);
        assertEquals(12f, shown.getCameraZoom(), 0f);
        assertTrue(shown.isMyLocationEnabled());
        // The user's first fix frames the shop and the user.
        Location user = new Location("gps");
        user.setLatitude(51.50);
        user.setLongitude(-0.12);
        // The listener is called directly, as the map would call it on the user's first fix.
        shown.getOnMyLocationChangeListener().onMyLocationChange(user);
        // The southwest corner takes the lower latitude, the user's 51.50, and the lower
        // longitude, the shop's -0.141. The northeast corner takes the shop's 51.5154, so the box
        // holds both points.
        assertEquals(51.50, shown.getCameraBounds().southwest.latitude, 1e-9);
        assertEquals(-0.141, shown.getCameraBounds().southwest.longitude, 1e-9);
        assertEquals(51.5154, shown.getCameraBounds().northeast.latitude, 1e-9);

        // The second phone box is hidden for this shop, and only the first is clicked.
        assertEquals(android.view.View.GONE, map.findViewById(R.id.act_shop_on_map_shop_boxphone2).getVisibility());
        map.findViewById(R.id.act_shop_on_map_shop_phone1).performClick();
        // Without the call permission it is asked for first; its answer offers the number.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Request code 10 carries the call permission answer; once it is granted, the call dialog
        // opens with the number.
        map.onRequestPermissionsResult(10, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Call 02079460031", text(latestDialog().getWindow().getDecorView(), R.id.msg_diag_yn_message));
        latestDialog().findViewById(R.id.msg_diag_yn_left_btn).performClick();
        Intent call = nextStarted(map);
        // Yes starts ACTION_CALL with the tel: URI directly, not a dialler screen.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02079460031", call.getDataString());

        map.findViewById(R.id.act_shop_on_map_share_button).performClick();
        // The share button starts a chooser, and the share intent itself is its EXTRA_INTENT.
        Intent share = nextStarted(map).getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the stored prefix, a space and a link with shop id 4 and deal 0.
        assertEquals("Look: http://beldalia.com/share?shop=4&deal=0", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLocationAnswerBeforeTheMapIsReadyWaitsForTheMap() {
        giveLocation(51.50, -0.12);
        // The intent sets only SHOP_MODE to true, without shop extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopOnMapActivity.class).putExtra(ShopOnMapActivity.SHOP_MODE, true);
        // Only create() runs, so the screen has not been started or resumed when the permission
        // answer comes in.
        ShopOnMapActivity map = Robolectric.buildActivity(ShopOnMapActivity.class, intent).create().get();
        map.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // settle() lets the map become ready before mapOf reads it.
        settle();

        assertTrue(mapOf(map).isMyLocationEnabled());
    }

    /** The map the screen's map fragment hands over. */
    private GoogleMap mapOf(ShopOnMapActivity map) {
        // A one-element array lets the anonymous callback hand the map out, because a captured
        // local must be final.
        final GoogleMap[] shown = new GoogleMap[1];
        ((GoogleMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.act_shop_on_map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                shown[0] = googleMap;
            }
        });
        settle();
        // shown[0] stays null if the fragment never calls back.
        return shown[0];
    }
}
