// Stand-in for Google Analytics' Tracker (analytics service, not served): plain stand-in that only logs what it would send.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
        Log.i(TAG, "screen name: " + screenName);
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send (screen " + screenName + "): " + hit);
    }
}
