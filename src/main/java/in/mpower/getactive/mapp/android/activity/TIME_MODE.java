package in.mpower.getactive.mapp.android.activity;

/**
 * The enum Time mode.
 */
public enum  TIME_MODE {
    /**
     * H 12 time mode.
     */
    H_12,
    /**
     * H 24 time mode.
     */
    H_24
}
