/*
 * Reacts to screen and system-dialog broadcasts. Screen off posts a ScreenOffEvent on the default
 * EventBus and clears the static screenOn flag. Screen on posts a ScreenOnEvent, calls stopService
 * when MainService.idle is false, and sets the flag again. A close-system-dialogs broadcast logs
 * its "reason" extra and schedules a Runnable that checks that reason 100 ms later.
 */
package com.calbelix.ioslocker15;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.calbelix.ioslocker15.listeners.ScreenOnEvent;
import com.calbelix.ioslocker15.listeners.ScreenOffEvent;
import de.greenrobot.event.EventBus;

public class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Static, so one value is shared across the process; it reads true until the first screen-off
     * broadcast arrives.
     */
    public static boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            EventBus.getDefault().post(new ScreenOffEvent());
            Log.i("1.15", "SCREEN OFF");

                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                Log.i("1.15", "SCREEN ON");

            EventBus.getDefault().post(new ScreenOnEvent());

            if (!MainService.idle) {
                Intent i = new Intent();
                i.setClass(context.getApplicationContext(),
                        MainService.class);
                try {
                    context.getApplicationContext().stopService(intent);
                } catch (Exception ex) {

                }
            }

                screenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                final String reason = intent.getStringExtra("reason");
            Log.i("1.15", "reason:" + intent.getStringExtra("reason"));
                // The Handler binds to the looper of the thread running onReceive, so the Runnable
                // runs on that thread after the delay.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ("homekey".equals(reason)){
                        } else if ("recentapps".equals(reason)) {
                        }
                    }
                }, 100);  //in 0.1 sec

        }

    }
}
