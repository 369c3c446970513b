// Stand-in name for a runtime-permission helper (not served): plain stand-in reporting the app's real permission state.
package com.c.a;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private static final String TAG = "Permissions";

    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    /** getInstance() */
    public static a_2 a() {
        return INSTANCE;
    }

    /** Checks the permissions, then tells the callback: all granted, or the denied ones. */
    public void a(a_3 callback, String... permissions) {
        Application app = ActivityThread.currentApplication();
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (app == null || app.checkCallingOrSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.a(new e(true));
        } else {
            String[] alsoDenied = denied.subList(1, denied.size()).toArray(new String[0]);
            callback.a(new b_2(denied.get(0)), alsoDenied);
        }
    }

    /** The rationale step for a denied permission: only logs here. */
    public void a(String title, String message, String ignored, b_2 denied) {
        Log.i(TAG, title + ": " + message + " (" + (denied == null ? null : denied.name) + ")");
    }

    /** The callback of a(a_3, String...). */
    public abstract static class a_3 {
        /** All the permissions are granted. */
        public abstract void a(e report);

        /** A permission is denied (and maybe more). */
        public abstract void a(b_2 deniedPermission, String... alsoDenied);
    }

    /** The report of a check. */
    public static class e {
        private final boolean allGranted;

        e(boolean allGranted) {
            this.allGranted = allGranted;
        }

        /** Every permission is granted. */
        public boolean a() {
            return allGranted;
        }
    }

    /** A denied permission. */
    public static class b_2 {
        final String name;

        b_2(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
