package com.calbelix.ioslocker15;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbelix.ioslocker15.utils.AppLog;

/**
 * Registered by MainService for the screen going off: brings up the lock screen, unless a call is
 * on.
 */
public class Broadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && MainService.idle) {
            AppLog.info("screen off: lock screen");
            Intent lockScreen = new Intent(context, DefaultLockScreen.class);
            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockScreen);
        }
    }
}
