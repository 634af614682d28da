// Stand-in for the hbb20 CountryCodePicker view (served only for AndroidX, which this app does not
// use): shows the selected region and its dial code; a click lists the regions libphonenumber
// knows and selecting one tells the listener. Dial codes come from libphonenumber.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {
    private String defaultNameCode = "US";
    private String selectedNameCode;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always starts on "US". The hbb20 view can take its default from layout attributes such
        // as ccp_defaultNameCode, which this stub never reads.
        select(defaultNameCode);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegions();
            }
        });
    }

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    public void setDefaultCountryUsingNameCode(String nameCode) {
        defaultNameCode = nameCode;
    }

    public void resetToDefaultCountry() {
        select(defaultNameCode);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(selectedNameCode);
    }

    private void select(String nameCode) {
        selectedNameCode = nameCode;
        setText(nameCode + " " + getSelectedCountryCodeWithPlus());
    }

    private static String name(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    private void showRegions() {
        final List<String> regions = new ArrayList<>(PhoneNumberUtil.getInstance().getSupportedRegions());
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return name(a).compareTo(name(b));
            }
        });
        String[] labels = new String[regions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = name(regions.get(i)) + " +" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(regions.get(i));
        }
        // A plain AlertDialog list sorted by display name. It has no search field, unlike the
        // hbb20 picker dialog.
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(regions.get(which));
                        if (listener != null) {
                            listener.onCountrySelected();
                        }
                    }
                })
                .show();
    }
}
