/*
 * Hands itself to the single LockScreenController when created, and the controller then starts the
 * lock screen over it. The back key never closes this activity; it becomes a BackKeyEvent on the
 * event bus.
 */
package com.calbelix.ioslocker15;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.calbelix.ioslocker15.listeners.BackKeyEvent;
import de.greenrobot.event.EventBus;

/**
 * The activity behind the lock screen: the controller draws the lock screen over it.
 */
public class DefaultLockScreen extends Activity {
    /**
     * Set to the controller before attachScreen runs, so it is already in place while the lock
     * screen starts.
     */
    public SurfaceHolder.Callback previewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LockScreenController controller = LockScreenController.getInstance(this);
        previewCallback = controller;
        controller.attachScreen(this);
        controller.startLockScreen();
    }

    @Override
    public void onBackPressed() {
        // Without a call to super, the default finish-on-back never happens.
        EventBus.getDefault().post(new BackKeyEvent());
    }
}
