// Stand-in for Splunk Mint's crash reporting (not served): plain, reporting nothing.
package com.splunk.mint;

import android.content.Context;

public final class Mint {
    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void setUserIdentifier(String userIdentifier) {
    }
}
