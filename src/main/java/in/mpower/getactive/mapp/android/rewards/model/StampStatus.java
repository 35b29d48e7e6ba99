/*
 * Status names a stamp can have; StampInfo compares its status string against ACHIEVED.
 */
package in.mpower.getactive.mapp.android.rewards.model;

public enum StampStatus {
    IN_PROGRESS,ACHIEVED
}
