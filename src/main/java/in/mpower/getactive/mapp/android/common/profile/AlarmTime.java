/*
 * Holds one alarm as an hour, a minute and a bitmask of the weekdays it repeats on, and stores it
 * as JSON in the app's default shared preferences under a single key. Each weekday owns one bit,
 * with Sunday lowest, and setRepeatOn folds enum values into the mask. isAlarmSet and isAlarmSetOn
 * treat a negative hour or minute as no alarm. saveToLocal, instanceFromLocal and removeFromLocal
 * all work on the same preference key, so only one alarm is kept at a time.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class AlarmTime {
    /**
     * Each weekday owns one bit, from 0x01 for Sunday to 0x40 for Saturday. ALLDAYS sets all eight
     * low bits, including 0x80, which no weekday owns, and NEVER is the empty mask.
     */
    public enum REPEAT_ON {
        SUNDAY (0x01),
        MONDAY (0x02),
        TUESDAY (0x04),
        WEDNESDAY (0x08),
        THURSDAY (0x10),
        FRIDAY (0x20),
        SATURDAY (0x40),
        ALLDAYS (0xFF),
        NEVER (0x0);

        private int code;

        REPEAT_ON (int code) {
            this.code = code;
        }

        public int getCode(){
            return this.code;
        }
    }

    /**
     * Preference key shared by save, load and remove.
     */
    private final static String GA_ALARM_TIME = "GA_ALARM_TIME";

    private int hour;
    private int minute;
    private int weekMask;

    /**
     * The default alarm is 07:00 with no repeat days, so isAlarmSet reports false until a day is
     * added.
     */
    public AlarmTime() {
        this.hour = 7;
        this.minute = 0;
        this.weekMask = REPEAT_ON.NEVER.getCode();
    }

    public AlarmTime (int hourIn24, int minute, REPEAT_ON repeatOn) {
        this.hour = hourIn24;
        this.minute = minute;
        this.weekMask = REPEAT_ON.NEVER.getCode();
        setRepeatOn(repeatOn, true);
    }

    /**
     * Adds or clears days in the mask. For a weekday, turning it on ORs its bit in and turning it
     * off clears that bit. For example, starting from 0, turning on MONDAY and then FRIDAY gives
     * 0x22. Clearing MONDAY from ALLDAYS gives 0xFF & ~0x82 = 0x7D, which leaves the other six
     * days.
     */
    public void setRepeatOn (REPEAT_ON repeatOn, boolean isRepeatingOn) {
        if (repeatOn == REPEAT_ON.NEVER) {
            //REVIEW: Seems a bit over-kill, but ignoring alarm-on value to be equi. to never set.
            this.weekMask = REPEAT_ON.NEVER.getCode();
        }

        if (repeatOn == REPEAT_ON.ALLDAYS) {
            if (isRepeatingOn)
                this.weekMask = REPEAT_ON.ALLDAYS.getCode();
            else
                this.weekMask = REPEAT_ON.NEVER.getCode();
        } else {
            int repeatCode = repeatOn.getCode();
            if (isRepeatingOn)
                this.weekMask |= repeatCode;
            else
                // Also drop the eighth bit that ALLDAYS sets and no weekday owns.
                this.weekMask &= ~(repeatCode | 0x80);
        }
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getWeekMask() { return this.weekMask; }

    /**
     * ALLDAYS is answered from the time fields only, without looking at the mask. A weekday also
     * needs its bit set: mask 0x22 answers true for MONDAY and false for TUESDAY.
     */
    public boolean isAlarmSetOn(REPEAT_ON repeatOn) {
        if (repeatOn == REPEAT_ON.NEVER) {
            return false;
        } else if (repeatOn == REPEAT_ON.ALLDAYS) {
            return (this.hour >= 0) && (this.minute >= 0);
        }

        return (((this.weekMask & repeatOn.getCode()) == repeatOn.getCode()) &&
                this.hour >= 0 && this.minute >= 0);
    }

    public boolean isAlarmSet(){
        return (this.weekMask != REPEAT_ON.NEVER.getCode()) &&
                (this.hour >= 0) && (this.minute >= 0);
    }

    /**
     * Returns false when JSON conversion throws, otherwise the result of the synchronous commit.
     */
    public boolean saveToLocal (Context context) {
        try {
            String jsonString = JSONAdapter.toJSON(this);
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putString(GA_ALARM_TIME, jsonString).commit();

        } catch (DataAdapterException exception) {
            return false;
        }
    }

    public boolean removeFromLocal (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove(GA_ALARM_TIME).commit();
    }

    /**
     * Returns null when nothing is stored, or when any step of reading or parsing throws; such
     * failures are logged as a warning.
     */
    public static AlarmTime instanceFromLocal (Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (!prefs.contains(GA_ALARM_TIME)) {
                return null;
            }

            String json_string = prefs.getString(GA_ALARM_TIME, null);
            if (json_string == null) {
                return null;
            }

            return JSONAdapter.toObject(json_string, AlarmTime.class);

        } catch (Exception e) {
            GALogger.warning("AlarmTime", "Failed to fetch alarm time to local", e);
            return null;
        }
    }

    public boolean equals (Object otherObj) {
        if (otherObj == null || (!(otherObj instanceof AlarmTime))) {
            return false;
        }

        AlarmTime otherAlarmTime = (AlarmTime) otherObj;
        return otherAlarmTime.getHour() == this.getHour() &&
                otherAlarmTime.getMinute() == this.getMinute() &&
                otherAlarmTime.getWeekMask() == this.getWeekMask();
    }

    public String toString () {
        return String.format("WeekMask:%d, hour:%d, minute:%d", this.weekMask, this.hour, this.minute);
    }
}
