/*
 * Lists the failure kinds that RunManager puts into UserInteractionResponse or, for an abandon,
 * shows by name in a Toast.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

public enum RunErrorType {
    GPS_LOCATION_NOT_FOUND,
    SERVER_ERROR,
    REGISTER_SERVER_ERROR,
    START_SERVER_ERROR,
    ABANDON_SERVER_ERROR,
    COMPLETE_SERVER_ERROR,
    NO_RUN_DATA, NO_INTERNET
}
