/*
 * Two-state enum that marks whether a test was selected or removed.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.enums;

public enum TestSelectedOrRemoved {
    SELECTED, REMOVED
}
