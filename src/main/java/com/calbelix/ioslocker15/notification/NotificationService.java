/*
 * Accessibility service that receives only notification events and rebuilds their title and text
 * from the notification's RemoteViews. It reads each view action's value, type and viewId through
 * reflection, keeps the text values keyed by view id, and broadcasts them to this app's package
 * using the same action and extra keys as the listener service.
 */
package com.calbelix.ioslocker15.notification;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationService extends AccessibilityService {
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

		Log.i("notif_watch", "receiver event");
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			System.out.println("notification: " + event.getText());
			Log.i("notif_watch", "notification" + event.getText() + event.getPackageName());
			event.getParcelableData();
			String pgName = (String) event.getPackageName();
			Notification notification = (Notification) event.getParcelableData();
			if (notification != null) {
				// Without a content view there are no actions to read text from, so the event is
				// dropped.
				if (notification.contentView == null) {
					return;
				}
				RemoteViews views = notification.contentView;

				try {
					Map<Integer, String> text = new HashMap<>();

					// read the text actions of the RemoteViews through reflection
					Field actionsField = views.getClass().getDeclaredField("mActions");
					actionsField.setAccessible(true);

					// The map keeps the last text value seen for each view id, so a later action
					// on the same view replaces an earlier one.
					ArrayList<Object> actions = (ArrayList<Object>) actionsField.get(views);
					for (Object action : actions) {
						Field innerFields[] = action.getClass().getDeclaredFields();
						// viewId is looked up on the direct superclass of the action class, while
						// value and type are looked up on the action class itself.
						Field superFields[] = action.getClass().getSuperclass().getDeclaredFields();

						Object value = null;
						Integer type = null;
						Integer viewId = null;
						for (Field field : innerFields) {
							field.setAccessible(true);
							if (field.getName().equals("value")) {
								value = field.get(action);
							} else if (field.getName().equals("type")) {
								type = field.getInt(action);
							}
						}
						for (Field field : superFields) {
							field.setAccessible(true);
							if (field.getName().equals("viewId")) {
								viewId = field.getInt(action);
							}
						}

						// Only actions whose fields were all found and whose type is 9 or 10 are
						// kept; value is stored through toString.
						if (value != null && type != null && viewId != null && (type == 9 || type == 10)) {
							text.put(viewId, value.toString());
						}
					}

					// Unlike the listener service, this check does not exclude the downloads
					// provider.
					if (!(pgName.equals("android") || pgName.equals("com.android.systemui"))) {
						Intent intent = new Intent();
						intent.setAction("com.calbelix.ioslocker15.receiver1");
						intent.setPackage(getPackageName());
						// The icon is a fixed 1 here, and the post time comes from the
						// notification's when field.
						intent.putExtra("EXTRA_ICON", 1);
						intent.putExtra("EXTRA_POSTTIME", notification.when);
						intent.putExtra("EXTRA_PACKAGE_NAME", pgName);
						intent.putExtra("EXTRA_TITLE", text.get(android.R.id.title));
						// Text stored under the template's text view id is preferred; otherwise
						// the entry for the numeric id is used. A missing entry puts null.
						int textId = Resources.getSystem().getIdentifier("text", "id", "android");
						if (text.containsKey(textId)) {
							intent.putExtra("EXTRA_TEXT", text.get(textId));
						} else {
							intent.putExtra("EXTRA_TEXT", text.get(16909082));
						}

						NotificationService.this.sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onServiceConnected() {
		Log.i("notif_watch", "notification start");
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();

		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		info.notificationTimeout = 100;
		setServiceInfo(info);
	}

	@Override
	public void onInterrupt() {
		System.out.println("onInterrupt");
	}

}
