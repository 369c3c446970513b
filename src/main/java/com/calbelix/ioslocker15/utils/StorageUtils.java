package com.calbelix.ioslocker15.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * The app's own folder on external storage, or its internal files folder when there is none.
     */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
