/*
 * Represents a duration as a count of a ChronoUnit and converts between that and short text specs
 * such as "5 mins". from(String) checks the text against a regex, rejects counts below 1 and maps
 * many unit spellings onto one constant. toSpecString writes the count and the lower-cased unit
 * name back out.
 */
package in.mpower.getactive.mapp.android.common.data;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeSpan {

    /**
     * Zero-length span; isZeroTimeSpan checks only the count, so zero of any unit counts as zero.
     */
    public static final TimeSpan ZERO_TIMESPAN = TimeSpan.from(ChronoUnit.MILLIS, 0);
    /**
     * Allows leading spaces and spaces between number and unit, but no trailing spaces, signs or
     * decimals; " 15 mins" matches while "15 mins " and "1.5 hrs" do not.
     */
    private static final String SPEC = "^\\ *(\\d+)\\ *([a-zA-Z]+)$";
    private ChronoUnit chronoUnit;
    private long time;

    public ChronoUnit getChronoUnit() {
        return chronoUnit;
    }

    public long getTime() {
        return time;
    }

    private TimeSpan(ChronoUnit chronoUnit, long time) {
        this.chronoUnit = chronoUnit;
        this.time = time;
    }

    public String toString() {
        return toSpecString();
    }

    public String toSpecString() {
        String s = new StringBuilder().append(time).append(" ").append(chronoUnit.name().toLowerCase()).toString();
        // For a count of exactly 1, drops the last letter to make the unit singular, so MINUTES
        // gives "1 minute" and MILLIS gives "1 milli".
        return time == 1 ? s.substring(0, s.length() - 1) : s;
    }

    public boolean isZeroTimeSpan() {
        return time == 0;
    }

    public static TimeSpan from(ChronoUnit chronoUnit, long time) {
        return new TimeSpan(chronoUnit, time);
    }

    public static TimeSpan from(String timeSpecInstr) {
        Objects.requireNonNull(timeSpecInstr);
        Matcher m = Pattern.compile(SPEC).matcher(timeSpecInstr);
        if (!m.find() || m.groupCount() != 2) {
            throw new IllegalArgumentException("Invalid Spec " + timeSpecInstr);
        }
        // Digits beyond int range make Integer.valueOf throw NumberFormatException, itself an
        // IllegalArgumentException, so callers see one exception type for every bad spec.
        int timeval = Integer.valueOf(m.group(1));
        if (timeval < 1) {
            throw new IllegalArgumentException("Invalid Spec " + timeSpecInstr);
        }
        // Lower-casing makes units case-insensitive: "10 Secs" parses as SECONDS, while "hr" and
        // "s" match no case.
        String unit = m.group(2).toLowerCase();
        ChronoUnit chronoUnit = null;
        switch (unit) {
            case "ms":
            case "milli":
            case "millis":
            case "millisec":
            case "millisecs":
            case "milliseconds":
            case "millisecond":
                chronoUnit = ChronoUnit.MILLIS;
                break;
            case "sec":
            case "secs":
            case "second":
            case "seconds":
                chronoUnit = ChronoUnit.SECONDS;
                break;
            case "min":
            case "mins":
            case "minute":
            case "minutes":
                chronoUnit = ChronoUnit.MINUTES;
                break;
            case "hrs":
            case "hour":
            case "hours":
                chronoUnit = ChronoUnit.HOURS;
                break;
            case "day":
            case "days":
                chronoUnit = ChronoUnit.DAYS;
                break;
            case "week":
            case "weeks":
                chronoUnit = ChronoUnit.WEEKS;
                break;
            case "mnth":
            case "mnths":
            case "month":
            case "months":
                chronoUnit = ChronoUnit.MONTHS;
                break;
            case "year":
            case "years":
                chronoUnit = ChronoUnit.YEARS;
                break;
        }
        if (chronoUnit == null) {
            throw new IllegalArgumentException("Invalid Spec " + timeSpecInstr);
        }
        return new TimeSpan(chronoUnit, timeval);
    }
}
