/*
 * Writes messages to the Android log under one tag, at info, error, warning and debug level.
 * String.valueOf turns a null message into the text "null" rather than failing.
 */
package com.calbelix.ioslocker15.utils;

import android.util.Log;

public class AppLog {
    private static final String TAG = "ioslocker15";

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void notice(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
