/*
 * Asks the ActivityManager for running processes and collects the packages of those at foreground
 * importance. One process can host several packages, so several names can come back. An empty
 * array means none were reported.
 */
package com.calbelix.ioslocker15.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the packages of the processes that are in the foreground now.
 */
public class ForegroundAppFinder {
    private final Context context;

    public ForegroundAppFinder(Context context) {
        this.context = context;
    }

    public String[] getForegroundPackages() {
        ArrayList<String> packages = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which ends in an empty array here. On recent
        // Android versions the list covers only the caller's own processes.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String name : process.pkgList) {
                        packages.add(name);
                    }
                }
            }
        }
        return packages.toArray(new String[0]);
    }
}
