/*
 * Fills two switches and two radio groups from the LOGIN session. On save it packs them into a
 * settings object and posts it to Sync_User_Settings as a string under DATA, with PARAM "setting".
 * Only after success does it write the same values to the session, turn the background service on
 * or off, and finish with RESULT_OK. A failed save therefore changes neither the session nor the
 * service. check and checked map each radio group to an int by child position.
 */
package com.beldalia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.service.NSManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Notifications, newsletter, launch tab and image quality, synced with Sync_User_Settings in the
 * shape HomeActivity.handleSyncResponse reads.
 */
public class SettingActivity extends AppCompatActivity {

    private SessionManager session;
    private CompoundButton notifications, news_letter;
    /**
     * The checked button's position is the stored value: launch tab 0 My Favorites, 1 Popular
     * Deals, 2 Local Deals; image quality 0 Low, 1 High.
     */
    private RadioGroup launch_tab, image_quality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        session = SessionManager.newInstance(this, Codes.LOGIN);

        notifications = (CompoundButton) findViewById(R.id.act_setting_notifications);
        news_letter = (CompoundButton) findViewById(R.id.act_setting_news_letter);
        launch_tab = (RadioGroup) findViewById(R.id.act_setting_launch_tab);
        image_quality = (RadioGroup) findViewById(R.id.act_setting_image_quality);

        notifications.setChecked(session.getBoolean(Params.NOTIFICATIONS));
        news_letter.setChecked(session.getBoolean(Params.NEWS_LETTER));
        // A stored value outside a group's range leaves that group as the layout sets it.
        check(launch_tab, session.getInt(Params.LAUNCH_TAB));
        check(image_quality, session.getInt(Params.IMAGE_QUALITY));

        findViewById(R.id.act_setting_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Position is a child index: in a three-button launch group, 2 checks the third button, Local
     * Deals, while -1 or 3 checks nothing. The buttons must be direct children of the group for
     * the index to match.
     */
    private void check(RadioGroup group, int position) {
        if (position >= 0 && position < group.getChildCount()) {
            ((RadioButton) group.getChildAt(position)).setChecked(true);
        }
    }

    private int checked(RadioGroup group) {
        // With nothing checked, getCheckedRadioButtonId gives -1, findViewById gives null and
        // indexOfChild gives -1. Math.max turns that into 0, so the first option is saved.
        return Math.max(0, group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())));
    }

    private void saveSettings() {
        // final so the response callback writes exactly what was sent, not what the widgets show
        // when the reply arrives.
        final JSONObject settings = new JSONObject();
        JSONObject json = Server.jsonObject();
        try {
            settings.put(Params.NOTIFICATIONS, notifications.isChecked());
            settings.put(Params.NEWS_LETTER, news_letter.isChecked());
            settings.put(Params.LAUNCH_TAB, checked(launch_tab));
            settings.put(Params.IMAGE_QUALITY, checked(image_quality));

            json.put(Params.APPUSERID, session.getString(Params.USER_ID));
            json.put(Params.PARAM, "setting");
            // The settings go as a JSON string, not as a nested object.
            json.put(Params.DATA, settings.toString());
        } catch (JSONException e) {
            new ErrorLog().log("SettingActivity.saveSettings()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Saving...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Server.fetch(this, Server.NEW_URL + "Sync_User_Settings", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String tag) {
                progressDialog.dismiss();
                handleResponse(response, settings);
            }
        });
    }

    /**
     * The values are written to the session only here, after the server accepts them.
     */
    private void handleResponse(Response response, JSONObject settings) {
        if (response == null) {
            MessageDialog.showMessageDialog(this, R.string.no_network);
        } else if (!response.success) {
            MessageDialog.showMessageDialog(this, response.message);
        } else {
            try {
                // A failed read is only logged; any keys already written before it are kept.
                session.addBoolean(Params.NOTIFICATIONS, settings.getBoolean(Params.NOTIFICATIONS));
                session.addBoolean(Params.NEWS_LETTER, settings.getBoolean(Params.NEWS_LETTER));
                session.addInt(Params.LAUNCH_TAB, settings.getInt(Params.LAUNCH_TAB));
                session.addInt(Params.IMAGE_QUALITY, settings.getInt(Params.IMAGE_QUALITY));
            } catch (JSONException e) {
                new ErrorLog().log("SettingActivity.handleResponse()", e.toString());
            }
            // As HomeActivity.managerBgService: the background check follows the notifications
            // setting.
            if (session.getBoolean(Params.NOTIFICATIONS)) {
                new NSManager(this).startService();
            } else {
                new NSManager(this).stopService();
            }
            // The caller gets RESULT_OK with an empty intent. On a failed save the screen stays
            // open with the edits intact.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
