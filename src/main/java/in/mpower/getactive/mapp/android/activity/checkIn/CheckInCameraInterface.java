/*
 * A one-method callback that starts QR scanning; CheckInFragmentInterface.getPermission receives
 * one.
 */
package in.mpower.getactive.mapp.android.activity.checkIn;

public interface CheckInCameraInterface {

    void startScan();

}
