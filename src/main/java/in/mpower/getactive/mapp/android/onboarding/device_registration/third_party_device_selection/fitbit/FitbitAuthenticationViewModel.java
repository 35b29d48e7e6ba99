/*
 * View model that turns a Fitbit authorization code into a DeviceDetails record and passes it,
 * with the user's data, to the inherited startImageUploadAndRegistrationProcess. The result
 * streams that FitbitAuthenticationFragment observes come from the BaseDeviceViewModel superclass.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.fitbit;

import android.app.Application;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.onboarding.device_registration.BaseDeviceViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.util.Util;

public class FitbitAuthenticationViewModel extends BaseDeviceViewModel {

    public FitbitAuthenticationViewModel(@NonNull Application application) {
        super(application);
    }

    public void handleAuthenticationToken(@NonNull String clientToken, @NonNull UserData userData) {

        // When Assert.isValid rejects the token, nothing is started, so no stream emits and no
        // observer fires.
        if (Assert.isValid(clientToken)) {
            DeviceDetails deviceDetails = new DeviceDetails();
            // The device id comes from Util.generateDeviceUUID with the "FITBIT" prefix, and
            // appversion is fixed at "1.0".
            deviceDetails.setDeviceid(Util.generateDeviceUUID("FITBIT"));
            deviceDetails.setDevicetype("fitbit");
            deviceDetails.setAppversion("1.0");
            // Joins the model and the OS version with an underscore; for example, model X1 with OS
            // 9 gives "X1_9".
            deviceDetails.setSystemversion(String.format("%s_%s", Util.getDeviceModel(), Util.getDeviceOSVersion()));
            deviceDetails.setClienttoken(clientToken);

            startImageUploadAndRegistrationProcess(userData, deviceDetails);

        }

    }
}
