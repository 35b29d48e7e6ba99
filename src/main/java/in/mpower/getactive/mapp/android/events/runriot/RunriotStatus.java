/*
 * Names the four states a run event can hold: created, started, completed and abandoned.
 */
package in.mpower.getactive.mapp.android.events.runriot;

public enum RunriotStatus {
    CREATED,STARTED,COMPLETED,ABANDONED;
}
