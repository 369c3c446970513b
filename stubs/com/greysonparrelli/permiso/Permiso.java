// Stand-in for Permiso, a runtime-permission helper (not served): plain stand-in reporting the app's real permission state.
package com.greysonparrelli.permiso;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Permiso {

    private static final String TAG = "Permissions";

    private static final Permiso INSTANCE = new Permiso();

    private Permiso() {
    }

    public static Permiso getInstance() {
        return INSTANCE;
    }

    /** Checks the permissions, then tells the callback: the result, or the denied ones for a rationale. */
    public void requestPermissions(IOnPermissionResult callback, String... permissions) {
        Application app = ActivityThread.currentApplication();
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (app == null || app.checkCallingOrSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.onPermissionResult(new ResultSet(true));
        } else {
            callback.onRationaleRequested(new IOnRationaleProvided() {
                @Override
                public void onRationaleProvided() {
                }
            }, denied.toArray(new String[0]));
        }
    }

    /** The rationale step for a denied permission: only logs here. */
    public void showRationaleInDialog(String title, String message, String buttonText,
                                      IOnRationaleProvided rationaleCallback) {
        Log.i(TAG, title + ": " + message);
    }

    /** The callback of requestPermissions. */
    public interface IOnPermissionResult {
        void onPermissionResult(ResultSet resultSet);

        void onRationaleRequested(IOnRationaleProvided callback, String... permissions);
    }

    /** Told once a rationale has been shown. */
    public interface IOnRationaleProvided {
        void onRationaleProvided();
    }

    /** The result of a request. */
    public static class ResultSet {
        private final boolean allGranted;

        ResultSet(boolean allGranted) {
            this.allGranted = allGranted;
        }

        public boolean areAllPermissionsGranted() {
            return allGranted;
        }
    }
}
