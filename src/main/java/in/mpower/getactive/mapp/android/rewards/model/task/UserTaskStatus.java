/*
 * Progress states of a user task; the factory stores them as name() strings.
 */
package in.mpower.getactive.mapp.android.rewards.model.task;

public enum UserTaskStatus {
    NONE,
    IN_PROGRESS,
    FAILED,
    COMPLETED,
    CLAIMED,
    EXPIRED;
}
