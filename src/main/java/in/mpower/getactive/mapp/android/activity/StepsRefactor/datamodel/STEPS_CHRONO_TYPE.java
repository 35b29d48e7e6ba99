/*
 * Five period kinds for steps data, daily to yearly, plus overall.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel;

public enum STEPS_CHRONO_TYPE {
    DAILY,
    MONTHLY,
    WEEKLY,
    YEARLY,
    OVERALL
}
