/*
 * Holds the running Application in a static field set in onCreate, so static helpers can hand out
 * its context and default preferences without one being passed in. getContext dereferences that
 * field, so it must not run before onCreate. The instance methods set up the shared image loader
 * with a size-capped disk cache and keep one analytics tracker per TrackerType, created the first
 * time it is asked for.
 */
package com.calbelix.ioslocker15;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The application: gives every part its context, the shared preferences, the image loader and
 * the analytics trackers.
 */
public class App extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    /**
     * Null until onCreate runs; every static accessor below reads it.
     */
    private static App instance;
    /**
     * Filled lazily by getTracker, one entry per type; only touched inside that synchronized
     * method.
     */
    private final HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * The default shared preferences, "<package>_preferences", the file the settings screen writes.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * Starts the image loader with its disk cache in cacheDir.
     */
    public void initImageLoader(Context context, File cacheDir) {
        try {
            // The disk cache is capped at 50L * 1024 * 1024 = 52,428,800 bytes, and cached files
            // are named by MD5 hashes of their keys. If building the cache throws IOException,
            // init is never called and the error is only logged.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                    .diskCache(new LruDiskCache(cacheDir, new Md5FileNameGenerator(), 50L * 1024 * 1024))
                    .build());
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Synchronized so that two threads asking for the same type at once share one Tracker instead
     * of each creating its own.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, new Tracker());
        }
        return trackers.get(trackerId);
    }
}
