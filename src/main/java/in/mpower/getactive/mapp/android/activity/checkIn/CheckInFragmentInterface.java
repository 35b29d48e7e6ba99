/*
 * Lets check-in fragments ask their host to show the success screen for a result, switch to a
 * FRAGMENT_TYPE, or request a permission for a camera callback.
 */
package in.mpower.getactive.mapp.android.activity.checkIn;

import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInResponse;

public interface CheckInFragmentInterface {

    void moveToSuccessScreenWith(CheckInResponse response);

    void showFragment(FRAGMENT_TYPE TYPE);

    void getPermission(CheckInCameraInterface cameraInterface);
}
