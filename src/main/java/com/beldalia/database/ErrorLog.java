package com.beldalia.database;

import android.util.Log;

/**
 * Writes caught failures to the Android log, tagged with where they happened.
 */
public class ErrorLog {

    public void log(String where, String what) {
        Log.e("ErrorLog", where + ": " + what);
    }
}
