package in.mpower.getactive.mapp.android.common.data.task;

/**
 * Checked by addTask against tasks still waiting in the queue.
 */
public enum PUT_POLICY {
    /**
     * REPLACE - Remove queued tasks of the same type and add the new task
     */
    REPLACE,
    /**
     * ADD - Always add a new task
     */
    ADD,
    /**
     * PUT_IF_NOT_PRESENT - Add a new task only if no task of the same type is queued
     */
    PUT_IF_NOT_PRESENT
}
