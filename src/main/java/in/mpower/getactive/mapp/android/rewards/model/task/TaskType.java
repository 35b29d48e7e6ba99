package in.mpower.getactive.mapp.android.rewards.model.task;

/**
 * Type of tasks
 */
public enum TaskType {
    /**
     * Renaming a constant changes the string its name() returns.
     */
    ACTIVITY,
    RUN_RIOT,
    HRA,
}
