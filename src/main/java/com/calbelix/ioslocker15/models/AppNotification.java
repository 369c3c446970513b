/*
 * A plain data holder for one notification row. NotificationAdapter reads its title, subtitle,
 * time and package name.
 */
package com.calbelix.ioslocker15.models;

/**
 * One row of the lock screen's notifications list. Gson also reads it from the "new_app"
 * preference, by these field names.
 */
public class AppNotification {
    private String packageName;
    private String title;
    private String subtitle;
    private String time;
    /**
     * count and imageUrl have setters but no getters here. As fields, Gson still fills them under
     * these names.
     */
    private int count;
    private String imageUrl;
    /**
     * No setter exists, so it holds a value only when Gson fills it; otherwise it stays null.
     */
    private String type;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getType() {
        return type;
    }
}
