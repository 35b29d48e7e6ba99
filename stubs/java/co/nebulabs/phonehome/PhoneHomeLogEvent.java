// Stand-in for PhoneHome log shipping (co.nebulabs.phonehome): one logged line.
package co.nebulabs.phonehome;

public class PhoneHomeLogEvent {
    private final int level;
    private final String tag;
    private final long timestamp;
    private final String message;

    PhoneHomeLogEvent(int level, String tag, long timestamp, String message) {
        this.level = level;
        this.tag = tag;
        this.timestamp = timestamp;
        this.message = message;
    }

    public int getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }
}
