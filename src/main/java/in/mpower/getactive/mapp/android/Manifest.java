/*
 * Holds the name of the app's map-receive permission as a constant string.
 */
package in.mpower.getactive.mapp.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "in.mpower.getactive.mapp.android.permission.MAPS_RECEIVE";
    }
}
