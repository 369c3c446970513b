package com.calbelix.ioslocker15.listeners;

/**
 * Event: Posted when the back key is pressed on the lock screen.
 */
public class BackKeyEvent {
}
