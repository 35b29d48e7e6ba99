package in.mpower.getactive.mapp.android.common.service;

import android.app.Notification;

/**
 * A notification and the id it is posted under (the foreground service shows it).
 */
public class NotificationInfo {
    private final int id;
    private final Notification notification;

    public NotificationInfo(int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }

    public int getId() {
        return id;
    }

    public Notification getNotification() {
        return notification;
    }
}
