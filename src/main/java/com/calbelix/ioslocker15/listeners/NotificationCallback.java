/*
 * A single-method callback that hands one NotificationMessage to its implementer.
 */
package com.calbelix.ioslocker15.listeners;

import com.calbelix.ioslocker15.models.NotificationMessage;

public interface NotificationCallback {
    void onNotificationSelected(NotificationMessage message);
}
