/*
 * Selects which steps view, day or month, a date jump targets.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor;

public enum STEPS_DATA_TYPE {
    DAY, MONTH
}
