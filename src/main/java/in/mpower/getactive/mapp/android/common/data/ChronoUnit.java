/*
 * Time units with their lengths in milliseconds. MONTHS and YEARS are fixed averages rather than
 * exact lengths.
 */
package in.mpower.getactive.mapp.android.common.data;

public enum ChronoUnit {

    MILLIS      ("Millis",      1L),
    SECONDS     ("Seconds",     1000L),
    /**
     * A constant may read an earlier constant's duration because enum constants are created in
     * declaration order.
     */
    MINUTES     ("Minutes",     60 * SECONDS.getDuration()),
    HOURS       ("Hours",       60 * MINUTES.getDuration()),
    HALF_DAYS   ("HalfDays",    12 * HOURS.getDuration()),
    DAYS        ("Days",        24 * HOURS.getDuration()),
    WEEKS       ("Weeks",       7  * DAYS.getDuration()),
    // Below durations are estimated
    MONTHS      ("Months",      2629746000L    ), // 3600 * 1000 * 24 * 365.2425/12,
    YEARS       ("Years",       12 * MONTHS.getDuration())
    ;

    private final String   name;
    private final Long     duration;

    ChronoUnit(String name, Long duration) {
        this.name     = name;
        this.duration = duration;
    }

    public Long getDuration() {
        return this.duration;
    }

    /**
     * These two checks depend on declaration order, so DAYS and every later unit count as
     * estimated and not time-based. Reordering the constants changes both answers.
     */
    public boolean isDurationEstimated() {
        return compareTo(DAYS) >= 0;
    }

    public boolean isTimeBased() {
        return compareTo(DAYS) < 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
