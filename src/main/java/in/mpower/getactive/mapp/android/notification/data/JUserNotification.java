package in.mpower.getactive.mapp.android.notification.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import lombok.Getter;
import lombok.Setter;

/**
 * One user notification as the server and pushes send it; purpose is a JSON string of its own.
 * Equal by notificationid, so merging lists keeps one copy of each.
 */
@Getter
public class JUserNotification extends JSONAdapter {
    private long notificationid;
    private String message;
    private String purpose;
    @Setter
    private int seen;

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JUserNotification && ((JUserNotification) o).notificationid == notificationid;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(notificationid).hashCode();
    }
}
