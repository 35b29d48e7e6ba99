package in.mpower.getactive.mapp.android.onboarding.repository;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ServerEndPoints;

import io.reactivex.Observable;

/**
 * Device side of registration: the Garmin sign-in URL, and the local sync device for a Google Fit
 * or Mi Band account.
 */
public class DeviceRegistrationRepository {

    private DeviceRegistrationRepository() {
    }

    /**
     * GET the Garmin authorization URL for the server-synchronised time; the body is the URL as
     * text. 417 means the time does not match the server's.
     */
    public static Observable<DataDownloadManager.DownloadStatus> getGarminAuthenticationUrl(long timestamp) {
        return new DataDownloadManager.DownloadRequest.Builder(ServerEndPoints.URL_FETCH_GARMIN_AUTH_URL + "?ts=" + timestamp)
                .method(HTTP_METHOD.GET)
                .asObservable(DataDownloadManager.getInstance());
    }

    /**
     * Hands the newly registered cloud device to the device service, which starts syncing its
     * activity data.
     */
    public static void createDeviceForGFitOrMiBandDataSyncing(@NonNull DeviceDetails details) {
        details.setUserLoggedIn(true);
        DeviceServiceInterface deviceServiceInterface = CommonUtils.getDeviceServiceInterface();
        if (deviceServiceInterface != null) {
            deviceServiceInterface.onDeviceAdded(details);
        } else {
            GALogger.warning("DeviceRegistration", "No device service to add " + details.getDeviceType());
        }
    }
}
