/*
 * Turns the signed-in Google account email into device details for a Google-Fit-backed Mi Band. It
 * passes those details with the user data to the base class's image upload and registration flow.
 * It also exposes an invalid-source flag that the fragment observes, and it disposes its RxJava
 * subscriptions when cleared.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.mi_band;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.device_registration.BaseDeviceViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.util.Util;

import io.reactivex.disposables.CompositeDisposable;

public class MIBandAuthenticationViewModel extends BaseDeviceViewModel {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * The fragment reads this through getInvalidSourceLiveData and treats any non-null value as a
     * failed permission.
     */
    private MutableLiveData<Boolean> invalidSourceLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> validSourceLiveData = new MutableLiveData<>();
    private String clientToken = "";

    public MIBandAuthenticationViewModel(@NonNull Application application) {
        super(application);
    }

    LiveData<Boolean> getInvalidSourceLiveData() {
        return invalidSourceLiveData;
    }

    void performAction(@NonNull UserData userData, @NonNull String clientToken) {
        DeviceDetails deviceDetails = new DeviceDetails();
        // The device type and the ID prefix come from the same "GMIB" string.
        deviceDetails.setDeviceid(Util.generateDeviceUUID("GMIB"));
        deviceDetails.setDevicetype("GMIB");
        deviceDetails.setAppversion("1.0");
        // Joins the model and OS version with an underscore, for example a model "X" and OS
        // version "9" give "X_9".
        deviceDetails.setSystemversion(String.format("%s_%s", Util.getDeviceModel(), Util.getDeviceOSVersion()));
        deviceDetails.setClienttoken(clientToken);
        // The rest of the registration and its LiveData outcomes come from BaseDeviceViewModel.
        startImageUploadAndRegistrationProcess(userData, deviceDetails);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing after super.onCleared cancels any subscription added to this composite, so it
        // cannot deliver results after the fragment's scope ends.
        compositeDisposable.dispose();
    }
}
