/*
 * Each call fetches the default preferences anew and touches one key. A put commits its edit
 * before returning, so a later get on any thread sees the new value. A missing key gives back the
 * default the caller passed in.
 */
package com.netease.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the application's default SharedPreferences, the same file the activities
 * edit directly through PreferenceManager.
 */
public class PrefHelper {

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit() writes the preferences file before it returns, so the call blocks on disk I/O
        // on whichever thread makes it.
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * A key stored under another type, such as a String, makes the typed getter throw
     * ClassCastException rather than return defValue.
     */
    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }
}
