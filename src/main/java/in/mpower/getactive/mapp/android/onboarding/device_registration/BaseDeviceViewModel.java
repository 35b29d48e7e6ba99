/*
 * Runs the network side of device registration and reports each outcome through its own LiveData
 * for the screen to observe. When the device is online it blocks back navigation through
 * DeviceRegistrationActivity, uploads the user's avatar if it is not yet uploaded, then registers
 * the user and the device together. The server's response code picks exactly one LiveData to
 * update. Both Rx chains work on the IO scheduler and deliver on the main thread. Their
 * subscriptions collect in one CompositeDisposable that is cleared when the ViewModel is cleared.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.util.Pair;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.GenTokenResp;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.repository.DeviceRegistrationRepository;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;
import in.mpower.getactive.mapp.android.onboarding.util.Constants;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import javax.annotation.Nonnull;

public class BaseDeviceViewModel extends AndroidViewModel {

    /**
     * The code here only ever sets these two flags to true, so observers should treat any emission
     * as the event itself rather than read the Boolean.
     */
    private MutableLiveData<Boolean> internetNotAvailableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> unableToProcessRequestLiveData = new MutableLiveData<>();
    /**
     * Each outcome LiveData carries what the screen needs to act on it: the UserData alone,
     * UserData with DeviceDetails, or both plus the server's message.
     */
    private MutableLiveData<UserData> deviceAlreadyInUseLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<UserData,DeviceDetails>> emailAlreadyRegisteredLiveData = new MutableLiveData<>();
    private MutableLiveData<Triplet<UserData,DeviceDetails,String>> deviceCannotBeUsedWithTheEmailLiveData = new MutableLiveData<>();
    private MutableLiveData<GenTokenResp> registrationSuccessfulLiveData = new MutableLiveData<>();
    //messages for other error response codes
    private MutableLiveData<String> unExpectedErrorLiveData = new MutableLiveData<>();

    /**
     * Holds the subscriptions of both the upload chain and the registration chain, so one clear in
     * onCleared stops whichever is still running.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public BaseDeviceViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Boolean> getInternetNotAvailableLiveData() {
        return internetNotAvailableLiveData;
    }

    public LiveData<Boolean> getUnableToProcessRequestLiveData() {
        return unableToProcessRequestLiveData;
    }

    public LiveData<UserData> getDeviceAlreadyInUseLiveData() {
        return deviceAlreadyInUseLiveData;
    }

    public LiveData<Triplet<UserData,  DeviceDetails, String>> getDeviceCannotBeUsedWithTheEmailLiveData() {
        return deviceCannotBeUsedWithTheEmailLiveData;
    }

    public LiveData<Pair<UserData, DeviceDetails>> getEmailAlreadyRegisteredLiveData() {
        return emailAlreadyRegisteredLiveData;
    }

    public LiveData<String> getUnexpectedErrorLiveData() {
        return unExpectedErrorLiveData;
    }

    public LiveData<GenTokenResp> getRegistrationSuccessfulLiveData() {
        return registrationSuccessfulLiveData;
    }

    /**
     * Entry point for subclasses; an upload always comes before registration because registration
     * sends the avatar URL the upload returns.
     */
    protected void startImageUploadAndRegistrationProcess(@Nonnull final UserData userData, @Nonnull final DeviceDetails deviceDetails)
    {
        // When offline, only internetNotAvailableLiveData fires and back press is never
        // disallowed, so nothing has to be re-allowed on this path.
        if(AndroidUtils.isOnline(getApplication().getApplicationContext())) {
            // Back press stays blocked until an onError handler or a registration response calls
            // allowBackPress; a success on the upload alone keeps it blocked.
            DeviceRegistrationActivity.disallowBackPress();
            // The uploaded flag is set below once an upload succeeds, so calling again with the
            // same UserData after a failed registration skips the upload and goes straight to
            // registration.
            if (!userData.isImageUploaded()) {
                OnboardingRepository.getImageFromDeviceAndUpload(userData.getUserAvatarPath())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Registering the Disposable here lets onCleared cancel the upload
                                // while it is in flight.
                                compositeDisposable.add(d);
                            }

                            @Override
                            public void onNext(String url) {
                                // A result that arrives after the owner has gone is dropped
                                // instead of starting registration.
                                if (!compositeDisposable.isDisposed()) {
                                    // The local file path is replaced by the uploaded URL before
                                    // registration, so the request carries the URL and the flag
                                    // marks the upload as done.
                                    userData.setUserAvatarPath(url);
                                    userData.setImageUploaded(true);
                                    startRegistrationProcess(userData, deviceDetails);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed upload never reaches registration; the screen gets the
                                // generic failure and back navigation is restored.
                                unableToProcessRequestLiveData.setValue(true);
                                DeviceRegistrationActivity.allowBackPress();
                            }

                            // Nothing to do here; all the work happens in onNext.
                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                startRegistrationProcess(userData, deviceDetails);
            }
        } else {
            internetNotAvailableLiveData.setValue(true);
        }
    }

    /**
     * Performs the combined user and device registration and routes the response code to exactly
     * one LiveData.
     */
    private void startRegistrationProcess(@Nonnull final UserData userData, @Nonnull final DeviceDetails deviceDetails) {
        OnboardingRepository.performUserAndDeviceRegistration(userData, deviceDetails)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseAPIResponse<GenTokenResp>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(BaseAPIResponse<GenTokenResp> genTokenRespBaseAPIResponse) {
                        if (!compositeDisposable.isDisposed()) {
                            // Back press is re-allowed for every response code, including errors,
                            // before the switch picks the outcome.
                            DeviceRegistrationActivity.allowBackPress();
                            switch (genTokenRespBaseAPIResponse.getCode()) {
                                case Constants.REGISTRATION_SUCCESS_STATUS:
                                    GenTokenResp genTokenResp = genTokenRespBaseAPIResponse.getData();
                                    // setValue notifies active observers straight away, so they
                                    // run before the auth state and the messaging setup below are
                                    // handled; moving these lines changes what observers can rely
                                    // on.
                                    registrationSuccessfulLiveData.setValue(genTokenResp);
                                    OnboardingRepository.handleUserAuthenticationState(AuthManager.getAuthStateForTokenResponse(genTokenResp, genTokenRespBaseAPIResponse.getCode()), userData.getUserEmail(), getApplication().getApplicationContext());
                                    OnboardingRepository.initializeFCMAndFreshchat(userData.getUserEmail(), getApplication().getApplicationContext());

                                    // This runs only on the success code, so no sync device is
                                    // created for a rejected registration.
                                    createDeviceForActivityDataSyncingIfDeviceTypeIsOfGFitOrMiBand(deviceDetails);

                                    break;
                                case Constants.DEVICE_CAN_NOT_BE_USED_WITH_GIVEN_EMAIL_ID:
                                    // The server's message goes along with the data so the screen
                                    // can show why this device and email cannot be paired.
                                    deviceCannotBeUsedWithTheEmailLiveData.setValue(new Triplet<>(userData, deviceDetails, genTokenRespBaseAPIResponse.getMessage()));
                                    break;
                                case Constants.EMAIL_ALREADY_REGISTERED_STATUS:
                                    emailAlreadyRegisteredLiveData.setValue(new Pair<>(userData, deviceDetails));
                                    break;
                                case Constants.DEVICE_ALREADY_IN_USE_STATUS:
                                    deviceAlreadyInUseLiveData.setValue(userData);
                                    break;
                                default:
                                    //some unknown response code
                                    unExpectedErrorLiveData.setValue(genTokenRespBaseAPIResponse.getMessage());
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures in transport or in parsing the response end up here, not in the
                        // switch, and they share the upload's generic failure signal.
                        unableToProcessRequestLiveData.setValue(true);
                        DeviceRegistrationActivity.allowBackPress();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Copies the onboarding device fields into the activity module's DeviceDetails type and hands
     * it to the repository, but only for the two device types checked below.
     */
    private void createDeviceForActivityDataSyncingIfDeviceTypeIsOfGFitOrMiBand(@NonNull DeviceDetails deviceDetails) {
        // The match is exact and case-sensitive: "gfit" matches, while "GFIT" or "gmib" would skip
        // creating the sync device.
        if (deviceDetails.getDevicetype().equals("GMIB") ||
                deviceDetails.getDevicetype().equals("gfit")) {
            in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails details = new in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails();
            details.setClientToken(deviceDetails.getClienttoken());
            details.setDeviceId(deviceDetails.getDeviceid());
            details.setDeviceName(deviceDetails.getDevicename());
            details.setDeviceType(deviceDetails.getDevicetype());
            // These two types are marked as non-BLE, which sets them apart from scanned BLE
            // records.
            details.setBLE(false);
            DeviceRegistrationRepository.createDeviceForGFitOrMiBandDataSyncing(details);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // clear disposes the running subscriptions but leaves the composite usable, whereas
        // dispose would make it reject any later add.
        compositeDisposable.clear();
    }
}
