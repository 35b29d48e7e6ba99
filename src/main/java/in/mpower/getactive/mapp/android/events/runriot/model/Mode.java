/*
 * Activity modes a location sample can carry, stored by name.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

public enum Mode {
    WALKING, RUNNING, ON_FOOT, STILL, TILTING, ON_BICYCLE, IN_VEHICLE, UNKNOWN, EMPTY
}
