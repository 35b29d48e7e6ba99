/*
 * Distinguishes a run that has not started from one that has.
 */
package in.mpower.getactive.mapp.android.events.runriot.ui;

public enum VIEW_TYPE {
    NOT_STARTED,
    STARTED,

}
