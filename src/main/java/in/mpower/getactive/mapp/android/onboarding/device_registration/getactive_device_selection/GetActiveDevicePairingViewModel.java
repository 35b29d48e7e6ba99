/*
 * Turns the device id and type from a ready BLE connection into the registration request that
 * BaseDeviceViewModel processes; the fragment reads the results through LiveData getters inherited
 * from that base class.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.getactive_device_selection;

import android.app.Application;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.device_registration.BaseDeviceViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.util.Util;

import javax.annotation.Nonnull;

public class GetActiveDevicePairingViewModel extends BaseDeviceViewModel {

    public GetActiveDevicePairingViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Fills a data.DeviceDetails with the given id and type, a fixed app version and a system
     * version of model and OS joined by an underscore, e.g. model "A5" and OS "9" give "A5_9",
     * then starts the upload and registration with the user data.
     */
    public void handleDevicePairing(@Nonnull UserData userData, @Nonnull String deviceId, @Nonnull String deviceType) {

        DeviceDetails deviceDetails = new DeviceDetails();
        deviceDetails.setDeviceid(deviceId);
        deviceDetails.setDevicetype(deviceType);
        deviceDetails.setAppversion("1.0");
        deviceDetails.setSystemversion(String.format("%s_%s", Util.getDeviceModel(), Util.getDeviceOSVersion()));
        deviceDetails.setClienttoken("");

        startImageUploadAndRegistrationProcess(userData, deviceDetails);
    }

}
