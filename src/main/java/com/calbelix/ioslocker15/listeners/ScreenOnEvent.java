package com.calbelix.ioslocker15.listeners;

/**
 * Event: Posted when the screen comes on.
 */
public class ScreenOnEvent {
}
