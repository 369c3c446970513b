// Stand-in for Crashlytics, a crash-report service (not served): plain stand-in that only logs.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "CrashReport";

    private static final Crashlytics INSTANCE = new Crashlytics();

    /** The reporter core. */
    public final CrashlyticsCore core = new CrashlyticsCore();

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static class CrashlyticsCore {
        CrashlyticsCore() {
        }

        public void log(String message) {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
