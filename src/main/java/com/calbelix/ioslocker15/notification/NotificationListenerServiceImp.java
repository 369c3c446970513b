/*
 * Forwards each posted status-bar notification, except those from the listed system packages, as a
 * broadcast limited to this app's own package. The broadcast carries the icon, post time, package,
 * title and text, plus a copy of all the notification extras.
 */
package com.calbelix.ioslocker15.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.calbelix.ioslocker15.utils.AppLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListenerServiceImp extends NotificationListenerService {

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onNotificationPosted(StatusBarNotification notification) {
		try {
			Notification mNotification = notification.getNotification();
			AppLog.info("notification posted");
			if (mNotification.extras != null && mNotification != null) {
				// The text defaults to an empty string, so EXTRA_TEXT is never null while
				// EXTRA_TITLE can be.
				CharSequence text = "";
				if (mNotification.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
					text = mNotification.extras.getCharSequence(Notification.EXTRA_TEXT);
				}

				if (!(notification.getPackageName().equals("android") || notification.getPackageName().equals("com.android.systemui")
						|| notification.getPackageName().equals("com.android.providers.downloads")))
				{
					Intent intent = new Intent();
					intent.setAction("com.calbelix.ioslocker15.receiver1");
					intent.setPackage(getPackageName());
					intent.putExtra("EXTRA_ICON", mNotification.icon);
					intent.putExtra("EXTRA_POSTTIME", notification.getPostTime());
					intent.putExtra("EXTRA_PACKAGE_NAME", notification.getPackageName());
					intent.putExtra("EXTRA_TITLE", mNotification.extras.getCharSequence(Notification.EXTRA_TITLE));
					intent.putExtra("EXTRA_TEXT", text);
					// Every key of the notification extras is copied into the intent alongside the
					// EXTRA_* keys, and a key with the same name overwrites the value put above.
					intent.putExtras(mNotification.extras);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						// On API 19 and higher, the posted notification's extras are set to null
						// after they have been copied into the intent.
						notification.getNotification().extras = null;
					}

					sendBroadcast(intent);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

	}
}
