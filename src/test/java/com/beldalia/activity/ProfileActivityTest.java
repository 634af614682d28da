/*
 * Tests the profile screen for member 1: saving an edited name, city and gender, and changing the
 * mobile number or email through a code screen. Each change is checked in three places: the test
 * server's user record, the stored session and the field on screen. askMobileCode and askEmailCode
 * open the change dialog, confirm it and return the intent for OtpVerification. enterCode runs
 * that screen with a given code. The test then hands the code screen's result back to the profile
 * with receiveResult, and that is how the profile learns of the change.
 */
package com.beldalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.database.Params;
import com.beldalia.database.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The profile. */
public class ProfileActivityTest extends AppTest {

    @Test
    public void editAndSaveUpdatesServerAndSession() throws Exception {
        SessionManager session = loginAs("1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The mobile is shown as 7700900001, with no leading 0 and no country code.
        assertEquals("7700900001", text(profile, R.id.act_profile_mobile));

        // A name of one space counts as empty, so the save is refused with the empty-name dialog.
        type(profile, R.id.act_profile_name, " ");
        profile.findViewById(R.id.act_profile_save).performClick();
        assertEquals(profile.getString(R.string.empty_name), dialogText(R.id.msg_diag_ok_message));

        type(profile, R.id.act_profile_name, "Asha Shah");
        type(profile, R.id.act_profile_city, "Leeds");
        profile.findViewById(R.id.act_profile_male).performClick();
        profile.findViewById(R.id.act_profile_save).performClick();
        // settle() runs before the server record is read so that the save request has completed.
        settle();
        JSONObject user = server.users.get("1");
        assertEquals("Asha Shah", user.getString("user_name"));
        // The typed city goes to the server as city_id and into the session under CITY_ID.
        assertEquals("Leeds", user.getString("city_id"));
        assertEquals("Male", user.getString("gender"));
        assertEquals("Leeds", session.getString(Params.CITY_ID));
        // A good save sets RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void mobileChangesThroughAPhoneCode() throws Exception {
        SessionManager session = loginAs("1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // a number another member holds is refused
        enterCode(askMobileCode(profile, "07700900002"), phoneCode("+447700900002"));
        assertEquals("Mobile number is already registered, please try another.", dialogText(R.id.msg_diag_ok_message));
        // The refusal leaves the session's mobile as it was.
        assertEquals("7700900001", session.getString(Params.MOBILE));

        Intent toCode = askMobileCode(profile, "07700900077");
        Activity verification = enterCode(toCode, phoneCode("+447700900077"));
        // The code screen itself updates the server and the session, before the profile ever gets
        // its result.
        assertEquals("7700900077", server.users.get("1").getString("mobile"));
        assertEquals("7700900077", session.getString(Params.MOBILE));
        // Handing the code screen's result code and intent to the profile is what updates the
        // mobile shown there.
        shadowOf(profile).receiveResult(toCode, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        assertEquals("7700900077", text(profile, R.id.act_profile_mobile));
    }

    @Test
    public void emailChangesThroughAnEmailCode() throws Exception {
        SessionManager session = loginAs("1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // a wrong code changes nothing
        Intent toCode = askEmailCode(profile, "asha.new@example.com");
        // server.otps holds the code issued for the address; the x prefix makes the entered code
        // wrong.
        Activity verification = enterCode(toCode, "x" + server.otps.get("asha.new@example.com"));
        assertEquals("Authantication Failed", ShadowToast.getTextOfLatestToast());
        // The failed screen's result is still delivered, and the server's email must stay the old
        // one.
        shadowOf(profile).receiveResult(toCode, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        settle();
        assertEquals("asha@example.com", server.users.get("1").getString("user_email"));

        // A new code is asked for, and this time it is entered as issued.
        toCode = askEmailCode(profile, "asha.new@example.com");
        verification = enterCode(toCode, server.otps.get("asha.new@example.com"));
        shadowOf(profile).receiveResult(toCode, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        settle();
        // A good email code leaves the change to the profile, which saves it once it receives the
        // result. This is why the server is checked only after receiveResult and settle().
        assertEquals("asha.new@example.com", server.users.get("1").getString("user_email"));
        assertEquals("asha.new@example.com", session.getString(Params.USER_EMAIL));
        assertEquals("asha.new@example.com", text(profile, R.id.act_profile_email));
    }

    /** Types the number into the change dialog and returns the code screen it opens. */
    private Intent askMobileCode(ProfileActivity profile, String number) {
        profile.findViewById(R.id.act_profile_change_mobile).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.msg_diag_ok_message)).setText(number);
        // The mobile dialog confirms with its OK button, while the email dialog below uses its yes
        // button.
        dialog.findViewById(R.id.msg_diag_ok_button).performClick();
        settle();
        return nextStarted(profile);
    }

    /**
     * Does the same as askMobileCode for the email, reusing the dialog's message view as the input
     * field.
     */
    private Intent askEmailCode(ProfileActivity profile, String email) {
        profile.findViewById(R.id.act_profile_change_email).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.msg_diag_ok_message)).setText(email);
        dialog.findViewById(R.id.msg_diag_yn_yes_btn).performClick();
        settle();
        return nextStarted(profile);
    }

    /** Opens the code screen, enters the code and verifies it. */
    private Activity enterCode(Intent toCode, String code) {
        // Building the code screen from the started intent passes on whatever extras the profile
        // put in it.
        Activity verification = Robolectric.buildActivity(OtpVerification.class, toCode).setup().get();
        type(verification, R.id.act_otp_very_otp, code);
        verification.findViewById(R.id.act_otp_very_verify).performClick();
        settle();
        return verification;
    }
}
