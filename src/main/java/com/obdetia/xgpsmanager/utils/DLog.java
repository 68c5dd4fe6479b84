/*
 * Sends app log messages to android.util.Log under one fixed tag; only the three-argument error
 * form logs under a tag the caller supplies, together with a throwable.
 */
package com.obdetia.xgpsmanager.utils;

import android.util.Log;

/**
 * Log helper with one tag for the whole app.
 */
public class DLog {
    private static final String TAG = "XGPS";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * String.valueOf turns a null message into the text "null" before it is logged.
     */
    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
