package com.calbelix.ioslocker15;

/**
 * Folder names under the app's storage path.
 */
public class StoragePaths {
    public static final String imagesDir = "images";
}
