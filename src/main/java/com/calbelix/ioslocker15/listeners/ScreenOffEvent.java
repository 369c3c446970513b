package com.calbelix.ioslocker15.listeners;

/**
 * Event: Posted when the screen goes off.
 */
public class ScreenOffEvent {
}
