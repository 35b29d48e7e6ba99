/*
 * The quantities a measure can take: steps, calories, distance or duration.
 */
package in.mpower.getactive.mapp.android.rewards.model;

public enum  Measure {
    STEPS,CALORIES,DISTANCE,DURATION
}
