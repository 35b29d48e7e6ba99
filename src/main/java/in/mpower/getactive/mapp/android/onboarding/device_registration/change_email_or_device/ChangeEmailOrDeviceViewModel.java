/*
 * Checks a replacement email and, if it passes, writes it into the given UserData and restarts the
 * inherited image upload and registration with it. A rejected email changes nothing and only sets
 * invalidEmailLiveData to true.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.change_email_or_device;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.onboarding.device_registration.BaseDeviceViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

/**
 * Retries the user and device registration with another email. The outcomes come through the
 * LiveData of BaseDeviceViewModel; a malformed email only raises invalidEmailLiveData.
 */
public class ChangeEmailOrDeviceViewModel extends BaseDeviceViewModel {

    private static final String EMAIL_REGEX = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9]*[a-zA-Z0-9-.]+[a-zA-Z0-9]+$";

    private MutableLiveData<Boolean> invalidEmailLiveData = new MutableLiveData<>();

    public ChangeEmailOrDeviceViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Boolean> getInvalidEmailLiveData() {
        return invalidEmailLiveData;
    }

    public void handleEmailInput(String email, @NonNull UserData userData, @NonNull DeviceDetails deviceDetails) {
        // The check short-circuits, so matches is reached only for strings that Assert.isValid
        // accepts.
        if (!Assert.isValid(email) || !email.matches(EMAIL_REGEX)) {
            invalidEmailLiveData.setValue(true);
            return;
        }
        // This changes the caller's UserData in place, so the retried registration carries the new
        // email.
        userData.setUserEmail(email);
        startImageUploadAndRegistrationProcess(userData, deviceDetails);
    }
}
