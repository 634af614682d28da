/*
 * Reads and writes simple values in one private SharedPreferences file chosen by name. Each add
 * method and clear write with commit(), which is synchronous, so the value is stored when the call
 * returns but the calling thread waits for the disk.
 */
package com.beldalia.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file per name (Codes.LOGIN, Codes.PREFERENCES). A missing key reads as
 * "", 0 or false.
 */
public class SessionManager {

    private SharedPreferences prefs;

    public SessionManager(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SessionManager newInstance(Context context, String name) {
        return new SessionManager(context, name);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void addString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void addInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void addBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Removes every key of this file only; files opened under other names keep their values.
     */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
