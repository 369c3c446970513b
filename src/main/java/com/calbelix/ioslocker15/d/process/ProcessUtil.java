/*
 * Looks up the name of the process this code runs in by matching its own pid against the running
 * app processes.
 */
package com.calbelix.ioslocker15.d.process;

import android.app.ActivityManager;
import android.content.Context;

public class ProcessUtil {

	public static String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		// An empty string comes back when no running process entry has this pid.
		return "";
	}

}
