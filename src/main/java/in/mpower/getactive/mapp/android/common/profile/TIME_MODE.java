/*
 * Two time modes, H_12 and H_24, with no data or behaviour of their own.
 */
package in.mpower.getactive.mapp.android.common.profile;

public enum TIME_MODE {
    H_12, H_24
}
