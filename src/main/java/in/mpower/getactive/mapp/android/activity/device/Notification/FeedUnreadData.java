/*
 * Holds the unread feed count and the timestamp that goes with it; WidgetPersistanceData stores it
 * as its own JSON string, apart from the other widget parts.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

public class FeedUnreadData {
    private Long lastTimeStamp;
    private int count;

    public FeedUnreadData(Long lastTimeStamp, int count) {
        this.count = 0;
        this.lastTimeStamp = lastTimeStamp;
        this.count = count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastTimeStamp(Long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }

    public Long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public int getCount() {
        return count;
    }
}
