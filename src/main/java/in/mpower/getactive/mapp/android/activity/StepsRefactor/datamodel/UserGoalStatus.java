/*
 * Four goal states; UserGoalSummary.getColor maps each to a hex colour.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel;

public enum UserGoalStatus {
    GREEN,
    YELLOW,
    RED,
    GREY;
}
