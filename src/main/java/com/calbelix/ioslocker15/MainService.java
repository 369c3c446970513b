/*
 * Runs as a started, unbindable service that tracks whether the phone is in a call and listens for
 * the screen turning off. onCreate registers a call-state listener that keeps the static idle flag
 * current. onStartCommand registers a Broadcast receiver for screen-off once, and onDestroy
 * removes both. When the system reports low memory, the service promotes itself to the foreground
 * with a minimal notification. It uses the platform builder on Honeycomb and later and the
 * support-library builder before that.
 */
package com.calbelix.ioslocker15;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calbelix.ioslocker15.utils.AppLog;

public class MainService extends Service {

    /**
     * True only while the call state is idle; ringing and off-hook both set it false. It is static
     * so code outside the service can read it.
     */
    public static boolean idle = true;
    public static boolean enabled = true;
    private BroadcastReceiver screenOffReceiver;
    private PhoneStateListener phoneStateListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service lives only through start
        // commands.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate() {
        super.onCreate();

        // The listener is registered once, in onCreate, and removed in onDestroy.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                AppLog.info("MainService PhoneStateListener");
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call
                    idle = false;
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call
                    idle = true;
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    idle = false;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Registering delivers the current call state right away and then every change, so idle is
        // set without waiting for a call.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Null when onStartCommand never ran or its registration threw, and unregistering is then
        // skipped.
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent notificationIntent = new Intent(this, SettingsActivity.class);
            Bitmap ico = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);

            TaskStackBuilder stackBuilder = TaskStackBuilder
                    .create(this);
            stackBuilder.addParentStack(SettingsActivity.class);
            stackBuilder.addNextIntent(notificationIntent);

            // Tapping the notification opens SettingsActivity with its declared parent stack
            // behind it.
            Notification.Builder notification = new Notification.Builder(this)
                    .setLargeIcon(ico).setSmallIcon(R.drawable.transparent)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText("Booster Mode to protect memory low.")
                    .setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            // Minimum priority keeps the notification low in the shade on Jelly Bean and later.
            // Older versions instead get the earliest possible timestamp, which sorts it toward
            // the bottom.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification.setPriority(Notification.PRIORITY_MIN);
            else
                notification.setWhen(Integer.MIN_VALUE);

            // The string resource id doubles as the notification id, since startForeground needs a
            // non-zero id.
            startForeground(R.string.app_name, notification.getNotification());
        } else {
            Log.i("low memory", "low memory");
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Booster Mode to protect memory low.");
            // An empty Intent gives the pre-Honeycomb notification a content intent with no
            // target.
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = mBuilder.build();
            notification.contentIntent = contentIntent;
            startForeground(13378, notification);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info("MainService onStartCommand");
        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // The first start command registers the receiver; later ones keep it. Registration errors
        // are ignored.
        try {
            // Guards against double registration, because onStartCommand runs again on every start
            // request and after a sticky restart.
            if (screenOffReceiver == null) {
                BroadcastReceiver receiver = new Broadcast();
                registerReceiver(receiver, theFilter);
                screenOffReceiver = receiver;
            }
        } catch (Exception e) {
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }
}
