/*
 * Tests login by mobile number and one-time code against the stub server. login() types a mobile
 * number and sends it, and codeScreen() builds the code screen that follows. enter() types a code
 * on that screen and verifies it. The real codes are read from the server's otps map. The tests
 * cover a successful login with the resend countdown and the alarm home schedules, each refused
 * case, the activation notice for inactive and expired users, and the reseller list.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Logging in with a code, and the activation notice. */
public class LoginTest extends AppTest {

    @Test
    public void codeLoginStoresSessionAndOpensHome() throws Exception {
        // The far expiry date lets user 1 log in; the other test shows that, without it, entering
        // the right code for this number leads straight to activation.
        server.users.get("1").put("expiry_date", "2099-01-01");
        LoginActivity login = login("");
        // An empty mobile number is refused with this dialog.
        assertEquals("Please enter mobile number.", dialogText(R.id.msg_diag_ok_message));

        // The number is typed with a leading 0, while the server stores its code under the number
        // without it.
        type(login, R.id.act_login_mobile, "07700900001");
        login.findViewById(R.id.act_login_go).performClick();
        settle();
        Intent toCode = nextStarted(login);
        OtpVerifierActivity verifier = Robolectric.buildActivity(OtpVerifierActivity.class, toCode).setup().get();

        // countdown, then resend, which restarts it at five minutes
        pass(1000);
        // One second in, the timer reads 0:29, so it starts at 30 seconds, and resend stays
        // disabled while it counts down.
        assertEquals("Resend in 0:29 Minutes", text(verifier, R.id.act_otp_very_resend_text));
        assertFalse(verifier.findViewById(R.id.act_otp_very_resend).isEnabled());
        pass(30000);
        assertEquals("Resend Now", text(verifier, R.id.act_otp_very_resend_text));
        verifier.findViewById(R.id.act_otp_very_resend).performClick();
        settle();
        pass(1000);
        // After resend, the timer starts again at five minutes, so one second later it reads 4:59.
        assertEquals("Resend in 4:59 Minutes", text(verifier, R.id.act_otp_very_resend_text));

        enter(verifier, server.otps.get("7700900001"));
        SessionManager session = SessionManager.newInstance(RuntimeEnvironment.getApplication(), Codes.LOGIN);
        assertEquals("1", session.getString(Params.USER_ID));
        // The session id stored on the device must be one the server issued for user 1.
        assertEquals("1", server.sessions.get(session.getString(Params.SESSION_ID)));

        // Hands the verifier's result to the login screen as if it had finished, after which login
        // starts home and finishes itself.
        shadowOf(login).receiveResult(toCode, shadowOf(verifier).getResultCode(), shadowOf(verifier).getResultIntent());
        Intent toHome = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // home schedules the background notification check, at the interval the launch screen stored
        SessionManager.newInstance(login, Codes.PREFERENCES).addInt(Params.SYNC_TIME, 3600000);
        Robolectric.buildActivity(HomeActivity.class, toHome).setup();
        settle();
        assertEquals(3600000, shadowOf((AlarmManager) login.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void unknownMobileShortWrongInactiveAndExpiredCodesAreHandled() throws Exception {
        // An unknown number starts nothing and shows this dialog instead.
        assertNull(nextStarted(login("7700900555")));
        assertEquals("No user has this mobile.", dialogText(R.id.msg_diag_ok_message));

        OtpVerifierActivity verifier = codeScreen("7700900001");
        // A two-digit code is refused as invalid before any check of its value.
        enter(verifier, "12");
        assertEquals(verifier.getString(R.string.invalide_otp), dialogText(R.id.msg_diag_ok_message));
        String code = server.otps.get("7700900001");
        // The chosen code always differs from the real one: "0000", or "1111" when the real code
        // is "0000".
        enter(verifier, code.equals("0000") ? "1111" : "0000");
        assertEquals("The code is not correct.", dialogText(R.id.msg_diag_ok_message));
        assertFalse(verifier.isFinishing());

        enter(verifier, code); // never activated: straight to activation
        assertActivationFor(verifier, "7700900001");

        verifier = codeScreen("7700900002"); // expired: the message, then activation
        enter(verifier, server.otps.get("7700900002"));
        // For an expired membership, the message comes first and activation only starts after OK
        // is pressed.
        assertTrue(dialogText(R.id.msg_diag_ok_message).startsWith("Your membership expired"));
        latestDialog().findViewById(R.id.msg_diag_ok_button).performClick();
        assertActivationFor(verifier, "7700900002");
        // No session is stored for the expired user.
        assertEquals("", SessionManager.newInstance(verifier, Codes.LOGIN).getString(Params.USER_ID));
    }

    @Test
    public void activationListsTheResellers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivationActivity.class).putExtra(Params.MOBILE, "7700900002");
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        settle();
        // The activation text includes the mobile number from the intent's extra.
        assertTrue(text(activation, R.id.act_activation_text).contains("7700900002"));
        ListView list = (ListView) activation.findViewById(R.id.act_activation_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second of the two resellers.
        assertEquals("City Mobiles", text(list.getAdapter().getView(1, null, list), R.id.reseller_list_item_shop_name));
    }

    /** Login with the mobile typed and sent. */
    private LoginActivity login(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.act_login_mobile, mobile);
        login.findViewById(R.id.act_login_go).performClick();
        settle();
        return login;
    }

    private OtpVerifierActivity codeScreen(String mobile) {
        // Builds the code screen from the intent that sending the mobile number started; if
        // nothing started, building it fails.
        return Robolectric.buildActivity(OtpVerifierActivity.class, nextStarted(login(mobile))).setup().get();
    }

    private void enter(Activity verifier, String code) {
        type(verifier, R.id.act_otp_very_otp, code);
        // Verifying sends a request, so settle() waits for its answer before the caller checks the
        // dialog or the next activity.
        verifier.findViewById(R.id.act_otp_very_verify).performClick();
        settle();
    }

    private void assertActivationFor(Activity verifier, String mobile) {
        Intent next = nextStarted(verifier);
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mobile, next.getStringExtra(Params.MOBILE));
        // The verifier finishes itself when it hands over to activation.
        assertTrue(verifier.isFinishing());
    }
}
