// Stand-in name for a crash-report service (not served): plain stand-in that only logs.
package com.a.a;

import android.util.Log;

public class a_2 {

    private static final String TAG = "CrashReport";

    private static final a_2 INSTANCE = new a_2();

    /** The reporter core: log(message). */
    public final Core c = new Core();

    private a_2() {
    }

    /** logException(throwable) */
    public static void a(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }

    /** getInstance() */
    public static a_2 e() {
        return INSTANCE;
    }

    public static class Core {
        Core() {
        }

        /** log(message) */
        public void a(String message) {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
