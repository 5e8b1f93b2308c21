/*
 * Logging calls from the rest of the program, such as HttpUtils' request failures, reach the
 * platform log through these methods; only the tagged error form carries a Throwable.
 */
package com.netease.util;

import android.util.Log;

/**
 * Static front for android.util.Log; the one-argument forms log under a fixed tag.
 */
public class Logger {

    private static final String TAG = "NeteaseBook";

    public static void i(String msg) {
        // String.valueOf turns a null message into the text "null", so each form always hands Log
        // a non-null string.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
