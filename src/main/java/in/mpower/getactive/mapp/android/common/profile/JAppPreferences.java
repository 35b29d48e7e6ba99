/*
 * Holds the user's app preferences: time mode, call and SMS notification flags, a sedentary alert
 * interval, alarm time, power-saver mode, unit system and a last-modified timestamp. The time mode
 * is stored as the name of a TIME_MODE constant and converted back on each read. The copy
 * constructor and equals both cover the same six settings. Both leave out the unit system and the
 * last-modified time.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

/**
 * Data structure to hold data about the user's app preferences
 *
 */
public class JAppPreferences extends JSONAdapter {


    public static enum UNIT_SYSTEM {
        IMPERIAL, METRIC
    }

    /**
     * Stored as a String name. getTimeMode calls valueOf, which throws IllegalArgumentException if
     * the stored text is null or matches no constant.
     */
    private String timeMode = TIME_MODE.H_12.name(); // 24 or 12 hour
    private boolean callNotif = true; // notif for call
    private boolean msgNotif = false; // notif for sms
    /**
     * Defaults to 30, and the unit is minutes.
     */
    private int sedAlert = 30; // in minutes
    private AlarmTime alarmTime = new AlarmTime(); // time for alarm mode
    private boolean powerSaverMode = false; // power saver mode
    /**
     * -1 means the preferences have never been recorded as modified.
     */
    private long lastModifiedTime = -1; // when prefs were last modified
    private UNIT_SYSTEM unitSystem = UNIT_SYSTEM.METRIC;

    public UNIT_SYSTEM getUnitSystem() {
        return unitSystem;
    }

    public void setUnitSystem(UNIT_SYSTEM unitSystem) {
        this.unitSystem = unitSystem;
    }

    public TIME_MODE getTimeMode() {
        return TIME_MODE.valueOf(timeMode);
    }

    public void setTimeMode(String timeMode) {
        this.timeMode = timeMode;
    }

    public boolean isCallNotif() {
        return callNotif;
    }

    public void setCallNotif(boolean callNotif) {
        this.callNotif = callNotif;
    }

    public boolean isMsgNotif() {
        return msgNotif;
    }

    public void setMsgNotif(boolean msgNotif) {
        this.msgNotif = msgNotif;
    }

    public int getSedAlert() {
        return sedAlert;
    }

    public void setSedAlert(int sedAlert) {
        this.sedAlert = sedAlert;
    }

    public AlarmTime getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(AlarmTime alarmTime) {
        this.alarmTime = alarmTime;
    }

    public JAppPreferences() {

    }

    /**
     * The AlarmTime reference is shared with the source, not duplicated. unitSystem and
     * lastModifiedTime keep their defaults (METRIC and -1) whatever the source holds.
     */
    public JAppPreferences(JAppPreferences prefs) {
        setSedAlert(prefs.getSedAlert());
        setAlarmTime(prefs.getAlarmTime());
        setMsgNotif(prefs.isMsgNotif());
        setCallNotif(prefs.isCallNotif());
        setTimeMode(prefs.getTimeMode().name());
        setPowerSaverMode(prefs.isPowerSaverMode());
    }

    public boolean isPowerSaverMode() {
        return powerSaverMode;
    }

    public void setPowerSaverMode(boolean powerSaverMode) {
        this.powerSaverMode = powerSaverMode;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof JAppPreferences)) {
            return false;
        }
        JAppPreferences that = (JAppPreferences) obj;
        // getAlarmTime must not be null on this object, or the call throws. Time modes are
        // compared as enum constants with ==.
        return this.getSedAlert() == that.getSedAlert() &&
                this.getTimeMode() == that.getTimeMode() &&
                this.getAlarmTime().equals(that.getAlarmTime()) &&
                this.isCallNotif() == that.isCallNotif() &&
                this.isMsgNotif() == that.isMsgNotif() &&
                this.isPowerSaverMode() == that.isPowerSaverMode();
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
