/*
 * A mutable title-and-body pair. For music tracks, the tests expect the artist in title and the
 * song in body.
 */
package com.calbelix.ioslocker15.models;

public class NotificationMessage {
    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
