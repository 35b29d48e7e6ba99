/*
 * Names the granularity of a penalty period, from hourly to monthly.
 */
package in.mpower.getactive.mapp.android.rewards.model;

public enum PenaltyDuration {
    HOUR_WISE,DAY_WISE,WEEK_WISE,MONTH_WISE
}
