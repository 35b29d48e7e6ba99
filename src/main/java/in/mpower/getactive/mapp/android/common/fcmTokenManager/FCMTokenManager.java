/*
 * Registers and unregisters this device's FCM push token with the app backend for the logged-in
 * user. A static instance is rebuilt on each getInstance(Context) call and reads the user id, the
 * Android device id and the current token at construction. registerToken runs the chosen request
 * from a new thread, and on a successful registration stores the token locally and hands it to
 * Freshchat. clearInstanceAndLogout drops the stored instance, and getInstance() returns null
 * until the next getInstance(Context).
 */
package in.mpower.getactive.mapp.android.common.fcmTokenManager;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.freshchat.consumer.sdk.Freshchat;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class FCMTokenManager {

    /**
     * Captured once when the instance is built, so a later login needs a new instance to use the
     * new user id.
     */
    private String userId = AuthManager.getInstance().getCurrentLoggedInUser();
    private String deviceId;
    private String token;

    private Context appContext;

    public static final String PROPERTY_REG_ID = "GCM_REG_ID";
    private static FCMTokenManager fcmTokenManager;


    private static FCMTokenManager initializeInstance(Context context) {
        fcmTokenManager = new FCMTokenManager(context);
        return fcmTokenManager;
    }

    /**
     * Each call replaces the stored instance with a new one, so any token set earlier through
     * handleRefreshToken is reread from Firebase.
     */
    public static FCMTokenManager getInstance(Context context) {
        return initializeInstance(context);
    }

    public static FCMTokenManager getInstance() {
        return fcmTokenManager;
    }

    private FCMTokenManager(Context appContext) {
        // ANDROID_ID identifies this device to the backend in both requests.
        deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        token = FCMInstanceIDService.getToken();
        this.appContext = appContext;
    }


    // If we receive a refresh token from FCMInstanceIDService, send it to server.
    public void handleRefreshToken(String newToken) {
        token = newToken;
        registerToken(true);
    }

    /**
     * The flag selects register (true) or unregister (false); results arrive on the main thread.
     */
    public void registerToken(final boolean registerToken){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token may be null at construction if Firebase had not issued one yet, so it
                // is read again here.
                if(token==null)token=FCMInstanceIDService.getToken();
                Observable<Boolean> regTokenRequest;
                if(registerToken)regTokenRequest=sendTokenToServer();
                else regTokenRequest=unregisterTokenFromServer();

                regTokenRequest
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {

                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean s) {
                                // Only a successful registration is recorded; a failed request or
                                // an unregister result leaves local state untouched.
                                if (!s || !registerToken) {
                                } else {
                                    // The key is "GCM_REG_ID_" plus the user id, matching the key
                                    // unRegisterToken removes.
                                    DataStoreManager.saveToDefault(PROPERTY_REG_ID.concat("_").concat(userId), token);
                                    Freshchat.getInstance(appContext).setPushRegistrationToken(token);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("FCMTokenManager", (registerToken ? "register" : "unregister") + " token request failed", e);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }).start();
    }

    private Observable<Boolean> sendTokenToServer() {

        final Map<String,String> postData = new HashMap<>();
        postData.put("messageType","alert");
        postData.put("provider", "fcm");
        postData.put("deviceID", deviceId);
        postData.put("token",token);

        // The null callback leaves the outcome to the Observable built below.
        DataDownloadManager.DownloadRequest.Builder dlrBuilder = new DataDownloadManager.DownloadRequest.Builder("https://www.service-host.example/api/m1/user/app/pn/register", null);
        dlrBuilder.asUserMode()
                .method(HTTP_METHOD.POST)
                .postData(PostData.with(postData))
                .postParameter("replace", AndroidUtils.getAppVersion(appContext));

        // Together with the "replace" parameter carrying the app version, this header goes with
        // every registration.
        dlrBuilder.header("X-GA-REPLACE","1");

        return dlrBuilder.asObservable(DataDownloadManager.getInstance())
                .map(new Function<DataDownloadManager.DownloadStatus, Boolean>() {
                    @Override
                    public Boolean apply(DataDownloadManager.DownloadStatus downloadStatus) throws Exception {
                        // A null status or a non-success status both become false, so subscribers
                        // never see null.
                        if(downloadStatus == null || !downloadStatus.isSuccess())return false;
                        else return true;
                    }
                });
    }

    /**
     * The stored key is removed right away, while the server request is still running on its own
     * thread, whatever its outcome.
     */
    public void unRegisterToken(){
        registerToken(false);
        DataStoreManager.removeFromDefault(PROPERTY_REG_ID + "_" + userId);
    }

    /**
     * Sends the user id in the body, and the request is built without asUserMode.
     */
    private Observable<Boolean> unregisterTokenFromServer(){
        final Map<String,String> postData = new HashMap<>();
        postData.put("provider", "fcm");
        postData.put("deviceID", deviceId);
        postData.put("userID",userId);

        DataDownloadManager.DownloadRequest.Builder dlrBuilder = new DataDownloadManager.DownloadRequest.Builder("https://www.service-host.example/api/m1/user/app/pn/unregister", null);
        dlrBuilder.method(HTTP_METHOD.POST).postData(PostData.with(postData));

        return dlrBuilder.asObservable(DataDownloadManager.getInstance())
                .map(new Function<DataDownloadManager.DownloadStatus, Boolean>() {
                    @Override
                    public Boolean apply(DataDownloadManager.DownloadStatus downloadStatus) throws Exception {
                        if(downloadStatus == null || !downloadStatus.isSuccess())return false;
                        else return true;
                    }
                });

    }

    public void clearInstanceAndLogout(){
        fcmTokenManager = null;
    }



}
