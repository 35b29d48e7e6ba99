/*
 * The three check-in screens a host can switch between through showFragment.
 */
package in.mpower.getactive.mapp.android.activity.checkIn;

public enum FRAGMENT_TYPE {
    SCANNER,
    SUCCESS,
    HISTORY
}
