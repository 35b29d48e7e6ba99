/*
 * Holds the record of one device switched in for a user: the device and user, when it was switched
 * in and out and why, and the last data frame received with its time, a last data value and a day
 * count. Apart from plain getters and setters, it caches the frame time rounded to the start of
 * its GMT day, and setLastDataFrameTime clears that cache so the getter computes it again. The
 * last data value and the day count start at -1 until a caller sets them.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.util.Date;

public class DeviceSwitchInfo {
    public enum SWITCH_IN_REASON {
        REGISTRATION,
        SWITCH_MANUAL,
        SWITCH_AUTO,
    }

    private String deviceID;
    private String deviceType;
    private String userID;
    private Date switchInTime;
    private Date switchOutTime;
    private SWITCH_IN_REASON switchInReason;
    private Date lastDataFrameTime;
    /**
     * Marked transient, so Java serialization and Gson's default settings leave it out. It is
     * rebuilt from lastDataFrameTime on demand.
     */
    private transient Date lastDataFrameTimeAsStartOfDay;
    /**
     * Stored and returned as the same array reference, with no copy made.
     */
    private byte[] lastDataFrame;
    /**
     * Both this field and the day count below start at -1 in each constructor until their setters
     * are called. The full constructor takes lastData but still leaves the day count at -1.
     */
    private int lastData;
    private long lastDataDayCount;

    public DeviceSwitchInfo () {
        this.deviceID = null;
        this.deviceType = null;
        this.userID = null;
        this.switchInTime = null;
        this.switchOutTime = null;
        this.switchInReason = null;

        this.lastDataFrameTime = null;
        this.lastDataFrameTimeAsStartOfDay = null;
        this.lastDataFrame = null;
        this.lastData = -1;
        this.lastDataDayCount = -1; /* must be updated later */
    }

    /**
     * The start-of-day cache is not set here; it stays null until its getter is first called.
     */
    public DeviceSwitchInfo(String deviceID, String deviceType, String userID,
                            Date switchInTS, Date switchOutTS, SWITCH_IN_REASON switchInReason,
                            Date lastDataFrameTime, byte[] lastDataFrame, int lastData) {
        this.deviceID = deviceID;
        this.deviceType = deviceType;
        this.userID = userID;
        this.switchInTime = switchInTS;
        this.switchOutTime = switchOutTS;
        this.switchInReason = switchInReason;

        // The start-of-day value is derived from this later: for example, a frame at 15:30 GMT
        // yields midnight GMT of the same day.
        this.lastDataFrameTime = lastDataFrameTime;
        this.lastDataFrame = lastDataFrame;
        this.lastData = lastData;
        this.lastDataDayCount = -1;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Date getSwitchInTime() {
        return switchInTime;
    }

    public void setSwitchInTime(Date switchInTime) {
        this.switchInTime = switchInTime;
    }

    public Date getSwitchOutTime() {
        return switchOutTime;
    }

    public void setSwitchOutTime(Date switchOutTime) {
        this.switchOutTime = switchOutTime;
    }

    public SWITCH_IN_REASON getSwitchInReason() {
        return switchInReason;
    }

    public void setSwitchInReason(SWITCH_IN_REASON switchInReason) {
        this.switchInReason = switchInReason;
    }

    public Date getLastDataFrameTime() {
        return lastDataFrameTime;
    }

    /**
     * This resets the cached start-of-day value so it is computed again from the new time.
     */
    public void setLastDataFrameTime(Date lastDataFrameTime) {
        this.lastDataFrameTime = lastDataFrameTime;
        this.lastDataFrameTimeAsStartOfDay = null;
    }

    /**
     * Returns null while there is no frame time. Otherwise it computes the start of day in the GMT
     * zone on the first call and returns that cached Date until the frame time is set again.
     */
    public Date getLastDataFrameTimeAsStartOfDay() {
        if (this.lastDataFrameTime == null) {
            return null;
        }

        if (this.lastDataFrameTimeAsStartOfDay == null) {
            this.lastDataFrameTimeAsStartOfDay = new Date(
                    DateUtils.shiftToStartOfDay(this.lastDataFrameTime.getTime(),
                            DateUtils.GMT_TIME_ZONE));
        }

        return this.lastDataFrameTimeAsStartOfDay;
    }


    public byte[] getLastDataFrame() {
        return lastDataFrame;
    }

    public void setLastDataFrame(byte[] lastDataFrame) {
        this.lastDataFrame = lastDataFrame;
    }

    public int getLastData() {
        return lastData;
    }

    public long getLastDataDayCount() {
        return lastDataDayCount;
    }

    public void setLastDataDayCount(long lastDataDayCount) {
        this.lastDataDayCount = lastDataDayCount;
    }

    public void setLastData(int lastData) {
        this.lastData = lastData;
    }
}
