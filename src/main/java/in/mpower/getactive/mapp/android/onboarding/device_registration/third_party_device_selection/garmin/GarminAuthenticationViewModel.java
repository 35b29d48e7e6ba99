/*
 * Backs the Garmin authentication screen in two phases. performOperation requests the
 * authorization URL for the current server time, then maps the response code either to the URL
 * bytes or to an error flag in LiveData. handleAuthenticationData later takes the callback URL and
 * pulls the client token out of its query part. It then hands a filled DeviceDetails to the
 * inherited registration process. The fragment also observes LiveData getters inherited from
 * BaseDeviceViewModel, alongside the four declared here.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.garmin;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerTimeSynchronizer;
import in.mpower.getactive.mapp.android.onboarding.device_registration.BaseDeviceViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.repository.DeviceRegistrationRepository;
import in.mpower.getactive.mapp.android.onboarding.util.Util;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;

/**
 * BaseDeviceViewModel supplies startImageUploadAndRegistrationProcess and the other result
 * LiveData the fragment observes.
 */
public class GarminAuthenticationViewModel extends BaseDeviceViewModel {

    /**
     * These are the response codes performOperation recognises. Any other code falls through the
     * switch without updating LiveData.
     */
    private static final int INTERNAL_SERVER_ERROR_STATUS_CODE = 500;

    private static final int SUCCESS_STATUS_CODE = 200;

    private static final int INVALID_REQUEST_STATUS_CODE = 400;

    private static final int TIMESTAMP_MISMATCH_STATUS_CODE = 417;

    /**
     * Handled the same way as 400 and 500, as an unexpected Garmin error.
     */
    private static final int PERMANENT_ERROR_STATUS_CODE = 655;

    /**
     * These flags are only ever set to true. Because LiveData keeps its last value, an observer
     * that subscribes again, such as after a configuration change, receives the earlier true once
     * more.
     */
    private MutableLiveData<Boolean> unexpectedGarminErrorLiveData = new MutableLiveData<>();

    private MutableLiveData<Boolean> timestampMismatchLiveData = new MutableLiveData<>();

    private MutableLiveData<Boolean> authenticationFailedLiveData = new MutableLiveData<>();

    /**
     * Holds the URL as raw bytes; the fragment decodes them.
     */
    private MutableLiveData<byte[]> garminUrlLiveData = new MutableLiveData<>();

    public GarminAuthenticationViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The getters return read-only LiveData, so only this view model can set the values.
     */
    public LiveData<Boolean> getUnexpectedGarminErrorLiveData() {
        return unexpectedGarminErrorLiveData;
    }

    public LiveData<Boolean> getTimestampMismatchLiveData() {
        return timestampMismatchLiveData;
    }

    public LiveData<Boolean> getAuthenticationFailedLiveData() {
        return authenticationFailedLiveData;
    }

    public LiveData<byte[]> getGarminUrlLiveData() {
        return garminUrlLiveData;
    }

    public void performOperation() {
        // Fetch the Garmin authentication URL from the server
        long currentTimestamp = ServerTimeSynchronizer.getServerTime(getApplication().getApplicationContext());
        // The repository may return null, which the else branch reports as an unexpected error.
        Observable<DataDownloadManager.DownloadStatus> garminAuthURLBytes = DeviceRegistrationRepository.getGarminAuthenticationUrl(currentTimestamp);
        if (garminAuthURLBytes != null) {
            // Emissions are moved to the main thread because MutableLiveData.setValue must be
            // called from it.
            garminAuthURLBytes
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataDownloadManager.DownloadStatus>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(DataDownloadManager.DownloadStatus downloadStatus) {
                            int responseCode = downloadStatus.responseCode;
                            // For example, a 417 sets timestampMismatchLiveData and a 655 sets
                            // unexpectedGarminErrorLiveData. A 404 matches no case, so the screen
                            // stays as it is.
                            switch (responseCode) {
                                case SUCCESS_STATUS_CODE:
                                    byte[] downloadedGarminURLBytes = downloadStatus.dataAsBytes;
                                    if (downloadedGarminURLBytes != null) {
                                        try {
                                            // The URL is logged as UTF-8 text before the bytes are
                                            // published. A decoding failure is only printed and
                                            // publishes nothing.
                                            GALogger.i("GARMIN_AUTH", new String(downloadedGarminURLBytes, "UTF-8"));
                                            garminUrlLiveData.setValue(downloadedGarminURLBytes);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A 200 response with no body counts as an unexpected
                                        // error.
                                        unexpectedGarminErrorLiveData.setValue(true);
                                    }
                                    break;

                                case INVALID_REQUEST_STATUS_CODE:
                                case INTERNAL_SERVER_ERROR_STATUS_CODE:
                                case PERMANENT_ERROR_STATUS_CODE:
                                    unexpectedGarminErrorLiveData.setValue(true);
                                    break;

                                case TIMESTAMP_MISMATCH_STATUS_CODE:
                                    timestampMismatchLiveData.setValue(true);
                                    break;
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A stream error is reported the same way as a bad response code.
                            unexpectedGarminErrorLiveData.setValue(true);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            unexpectedGarminErrorLiveData.setValue(true);
        }
    }

    public void handleAuthenticationData(@NonNull String authenticationData, @NonNull UserData userData) {
        String clientToken = extractGarminTokenFromCallbackURL(authenticationData);
        // An invalid token skips registration entirely and raises authenticationFailedLiveData,
        // which the fragment shows as an error.
        if (Assert.isValid(clientToken)) {
            DeviceDetails deviceDetails = new DeviceDetails();
            deviceDetails.setDeviceid(Util.generateDeviceUUID("GARMIN"));
            deviceDetails.setDevicetype("garmin");
            deviceDetails.setAppversion("1.0");
            // The model and OS version are joined with an underscore; for example, "Pixel 3" and
            // "9" give "Pixel 3_9".
            deviceDetails.setSystemversion(String.format("%s_%s", Util.getDeviceModel(), Util.getDeviceOSVersion()));
            deviceDetails.setClienttoken(clientToken);
            // Passes userData and the built device details to the registration process inherited
            // from BaseDeviceViewModel.
            startImageUploadAndRegistrationProcess(userData, deviceDetails);
        } else {
            authenticationFailedLiveData.setValue(true);
        }
    }

    // Returns the part after the first '?', or the whole string if there is none
    private String extractGarminTokenFromCallbackURL(@NonNull String authenticationData) {
        return authenticationData.substring(authenticationData.indexOf("?") + 1);
    }
}
