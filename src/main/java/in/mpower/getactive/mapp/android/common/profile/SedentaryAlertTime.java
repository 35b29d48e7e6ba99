/*
 * Sedentary alert settings: an active window from startHour:startMin to endHour:endMin, a
 * duration, a step threshold and a bit mask of weekdays. setRepeatOn edits the mask, isAlarmSet
 * and isAlarmSetOn read it together with duration, and the whole object is stored as JSON in the
 * default shared preferences under one key.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.content.Context;
import android.preference.PreferenceManager;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class SedentaryAlertTime {

    private static final String KEY = "GA_SEDENTARY_ALARM_TIME";
    /**
     * Default window is 10:00 to 19:59 with a 20-step threshold; no constructor changes the
     * minutes.
     */
    private int     startHour = 10;
    private int     startMin = 0;
    private int     endHour = 19;
    private int     endMin = 59;
    /**
     * A duration of zero makes isAlarmSet and isAlarmSetOn return false for every day.
     */
    private int     duration = 0;
    private int     thresholdSteps = 20;

    /**
     * Bit n stands for the REPEAT_ON day with code 1<<n, Sunday being bit 0; ALLDAYS also sets bit
     * 0x80.
     */
    private int     weekMask = 0;

    public SedentaryAlertTime() {

    }

    public SedentaryAlertTime(final int startHour, final int endHour, final int duration, int thresholdSteps,
                              REPEAT_ON week) {
        this.duration = duration;
        this.startHour = startHour;
        this.endHour = endHour;
        this.thresholdSteps = thresholdSteps;

        setRepeatOn(week, true);
    }

    public SedentaryAlertTime(final int duration, REPEAT_ON week) {
        this.duration = duration;
        setRepeatOn(week, true);
    }

    /**
     * NEVER clears the mask whatever value is, since its code 0 leaves the later branch at 0.
     * ALLDAYS sets all eight bits or clears them. For a single day, clearing also drops bit 0x80,
     * e.g. 255 without MONDAY gives 255 & ~0x82 = 125, while setting each day one by one gives
     * 127, not 255.
     */
    public void setRepeatOn(REPEAT_ON week, boolean value) {
        if (week == REPEAT_ON.NEVER) {
            weekMask = 0;
        }

        if (week == REPEAT_ON.ALLDAYS) {
            if (value) {
                weekMask = 255;
            } else {
                weekMask = 0;
            }
        } else {
            int mask = week.getCode();
            if (value) {
                weekMask |= mask;
            } else {
                mask = ~(mask | 0x80);
                weekMask &= mask;
            }
        }
    }

    public static enum REPEAT_ON {
        SUNDAY(1), MONDAY(1<<1), TUESDAY(1<<2), WEDNESDAY(1<<3),
        THURSDAY(1<<4), FRIDAY(1<<5), SATURDAY(1<<6),
        ALLDAYS(255), NEVER(0);


        private int code;

        REPEAT_ON(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    public int getThresholdSteps() {
        return thresholdSteps;
    }

    public int getEndMin() {
        return endMin;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration( int duration) {
        this.duration = duration;
    }

    public int getWeekMask() {
        return weekMask;
    }

    /**
     * A day counts only if its bit is set and duration is positive; ALLDAYS checks duration alone
     * and NEVER is always false.
     */
    public boolean isAlarmSetOn(REPEAT_ON week) {
        if (week == REPEAT_ON.NEVER) {
            return false;
        }

        if (week == REPEAT_ON.ALLDAYS) {
            return this.duration > 0;
        }

        return ((this.weekMask & week.getCode()) == week.getCode()
                && this.duration > 0);
    }

    public boolean isAlarmSet() {
        return this.weekMask != 0 && this.duration > 0 ;
    }

    /**
     * Serializes this object with JSONAdapter and commits synchronously; returns false if
     * serialization fails or the commit does.
     */
    public boolean saveToLocal(Context context) {
        try {
            String  json = JSONAdapter.toJSON(this);
            return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, json).commit();
        } catch (DataAdapterException e) {
            return false;
        }

    }

    public boolean removeFromLocal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY).commit();
    }

    /**
     * Returns null when nothing was saved or when reading or parsing throws, the latter being
     * logged.
     */
    public static SedentaryAlertTime instanceFromLocal(Context context) {
        try {
            String  json = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
            if (json == null) {
                return null;
            }

            return JSONAdapter.toObject(json, SedentaryAlertTime.class);
        } catch (Exception e) {
            GALogger.warning("AlarmTime", "Failed to fetch alarm time to local", e);
        }

        return null;
    }

    /**
     * Integer division by 5, e.g. a duration of 17 gives 3.
     */
    public int getDurationForNxt() {
        return duration / 5;
    }

    @Override
    public String toString() {
        return String.format("WeekMask:%d, duration:%d", this.weekMask, this.duration);
    }
}
