/*
 * Builds the DeviceDetails for registering this phone and passes them to the registration process
 * inherited from BaseDeviceViewModel. DeviceSelectionFragment observes that process's LiveData.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.device_selection;

import android.app.Application;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.onboarding.device_registration.BaseDeviceViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.util.Util;

public class DeviceSelectionViewModel extends BaseDeviceViewModel {

    public DeviceSelectionViewModel(@NonNull Application application) {
        super(application);
    }

    public void handlePhoneSelection(@NonNull UserData userData, @NonNull String clientToken) {
        DeviceDetails deviceDetails = new DeviceDetails();
        // The Android ID from AndroidUtils serves as this phone's device ID.
        String deviceId = AndroidUtils.getAndroidID(getApplication().getApplicationContext());
        deviceDetails.setDeviceid(deviceId);
        // Device type and app version are fixed strings, and devicename is never set, so it stays
        // null in the request.
        deviceDetails.setDevicetype("gfit");
        deviceDetails.setAppversion("1.0");
        // Joins model and OS version with an underscore; for example, a model "X" on version "9"
        // gives "X_9".
        deviceDetails.setSystemversion(String.format("%s_%s", Util.getDeviceModel(), Util.getDeviceOSVersion()));
        deviceDetails.setClienttoken(clientToken);
        // The inherited process reports its outcome through the LiveData the fragment observes,
        // not through a return value.
        startImageUploadAndRegistrationProcess(userData, deviceDetails);
    }
}
