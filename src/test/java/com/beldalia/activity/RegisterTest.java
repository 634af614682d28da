/*
 * Tests registration that starts from the login screen. The first test covers the input checks,
 * the phone code step with a resend, the new member on the server and in the session, and the
 * finish screen that leads home. The second test hands a number that a member already holds back
 * to login. The third feeds a location change and a refused permission to the register screen.
 * grantLocation runs before each test, so every screen starts with location permission granted.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registering a new member. */
public class RegisterTest extends AppTest {

    @Before
    public void grantLocation() {
        // the user allows location when the screen asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void registerThroughPhoneCodeAndFinishToHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.act_login_register).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, nextStarted(login)).setup().get();

        // With nothing entered, the name is reported first; the mobile is checked only once a name
        // is present.
        register.findViewById(R.id.act_reg_go).performClick();
        assertEquals(register.getString(R.string.empty_name), dialogText(R.id.msg_diag_ok_message));
        type(register, R.id.act_reg_name, "Cara Lee");
        register.findViewById(R.id.act_reg_go).performClick();
        assertEquals("Please enter mobile number.", dialogText(R.id.msg_diag_ok_message));

        type(register, R.id.act_reg_mobile, "07700900123");
        register.findViewById(R.id.act_reg_go).performClick();
        // settle() runs before nextStarted so that the start of the code screen has taken place.
        settle();
        Intent toCode = nextStarted(register);
        OtpVerification verification = Robolectric.buildActivity(OtpVerification.class, toCode).setup().get();
        verification.findViewById(R.id.resend).performClick(); // a new code, for the same number
        settle();
        // Entering the code after the resend shows that the resent code for +447700900123 is
        // accepted.
        type(verification, R.id.act_otp_very_otp, phoneCode("+447700900123"));
        verification.findViewById(R.id.act_otp_very_verify).performClick();
        settle();

        // The register screen creates the member only when it gets the code screen's result.
        shadowOf(register).receiveResult(toCode, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        settle();
        // The new member gets id 3, after the two members already on the server.
        JSONObject user = server.users.get("3");
        assertEquals("Cara Lee", user.getString("user_name"));
        // The mobile is stored without its leading 0.
        assertEquals("7700900123", user.getString("mobile"));
        // The login session now holds the new member's id.
        assertEquals("3", SessionManager.newInstance(register, Codes.LOGIN).getString(Params.USER_ID));

        // Register then opens the finish screen, and its continue button opens home.
        Activity finish = Robolectric.buildActivity(FinishRegistrationActivity.class, nextStarted(register)).setup().get();
        finish.findViewById(R.id.act_finish_reg_continue).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(finish).getComponent().getClassName());
    }

    @Test
    public void knownMobileOffersLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the name is typed on register; the mobile comes from the login field, typed here
        // without a leading 0.
        type(login, R.id.act_login_mobile, "7700900002");
        login.findViewById(R.id.act_login_register).performClick();
        Intent toRegister = nextStarted(login);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        type(register, R.id.act_reg_name, "Ben");
        register.findViewById(R.id.act_reg_go).performClick();
        settle();

        // The server knows the number, so go offers login instead of sending a code.
        assertEquals("7700900002 is already registered.Please login to continue.", dialogText(R.id.msg_diag_yn_message));
        latestDialog().findViewById(R.id.msg_diag_yn_right_btn).performClick(); // Login Now
        // Choosing Login Now finishes the register screen.
        assertTrue(register.isFinishing());
        // No member was added; the server still holds its two.
        assertEquals(2, server.users.size());

        // The login field is cleared first, so the number seen afterwards must come from
        // register's result and not be left over.
        type(login, R.id.act_login_mobile, "");
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("7700900002", text(login, R.id.act_login_mobile));
    }

    @Test
    public void locationTurnedOnOrRefusedLeavesTheScreenQuiet() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is off when the screen is created, then turned on before any
        // enable-location dialog appeared.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Location comes on before the enable-location dialog was ever shown.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // A refusal is not asked again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Request code 1 arrives with both permissions refused. No new request must follow, so no
        // permission request is recorded.
        register.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(register).getLastRequestedPermission());
    }
}
