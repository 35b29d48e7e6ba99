/*
 * Static onboarding network calls and what runs after sign-in. POST calls share postSigned, which
 * sends a JSON body with an HMAC signature and maps the download status to BaseAPIResponse. The
 * email check is a plain GET. The avatar upload runs its own blocking multipart request inside an
 * Observable on the io scheduler and emits the server's image id. After a successful sign-in,
 * callers can store the auth state, register FCM and the Freshchat user, and clear the events
 * Realm data.
 */
package in.mpower.getactive.mapp.android.onboarding.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.auth.GenTokenResp;
import in.mpower.getactive.mapp.android.common.auth.HMACSigAuthOptions;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.MultiPartUploadOptions;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.fcmTokenManager.FCMTokenManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.Constants;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageUtils;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;
import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;
import in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerCommunicationStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;
import in.mpower.getactive.mapp.android.getactivemodulartwo.GetActive;
import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInRequest;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInResp;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.TimeZone;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The sign-in, user-check, avatar upload and registration calls of onboarding, and what follows a
 * successful sign-in (auth state, login event, FCM and Freshchat). The calls go through
 * DataDownloadManager on the io scheduler; bodies are JSON signed like the OTP calls.
 */
public class OnboardingRepository {

    /**
     * Side length in pixels of the square the avatar is scaled to before upload.
     */
    private static final int AVATAR_SIZE = 250;

    /**
     * Not meant to be instantiated; every member is static.
     */
    private OnboardingRepository() {
    }

    /**
     * POST SignInRequest to the sign-in path; 200 with token and user id, 603 for invalid
     * credentials, 607 when the password must be reset.
     */
    public static Observable<BaseAPIResponse<SignInResp>> signInUser(@NonNull SignInRequest request) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson parses the inner
        // SignInResp instead of a raw map.
        Type type = new TypeToken<BaseAPIResponse<SignInResp>>() {}.getType();
        return postSigned(Constants.LOGIN_URL, request, type);
    }

    /**
     * GET the user check for the email; 602 registered, 605 not whitelisted, 606 free (with the
     * registration settings), 655 bad format.
     */
    public static Observable<BaseAPIResponse<UserCheckResponse>> checkWhetherUserAlreadyExisted(@NonNull String email) {
        Type type = new TypeToken<BaseAPIResponse<UserCheckResponse>>() {}.getType();
        return new DataDownloadManager.DownloadRequest.Builder(Constants.EMAIL_CHECK_BASE_URL + Uri.encode(email))
                .method(HTTP_METHOD.GET)
                .asJSON(type)
                .asObservable(DataDownloadManager.getInstance())
                .map(status -> BaseAPIResponse.<UserCheckResponse>from(status));
    }

    /**
     * POST the user and device registration (doreg); 200 with the new user's token, 602 email
     * registered, 650 device not usable with the email, 651 device in use.
     */
    public static Observable<BaseAPIResponse<GenTokenResp>> performUserAndDeviceRegistration(@NonNull UserData userData,
                                                                                           @NonNull DeviceDetails deviceDetails) {
        // The request is copied field by field from UserData; the device details are attached
        // whole.
        UserRegistrationRequest request = new UserRegistrationRequest();
        request.setName(userData.getUserName());
        request.setEmail(userData.getUserEmail());
        request.setPwd(userData.getPassWord());
        request.setAgeRange(userData.getAgeRange());
        request.setGender(userData.getGender());
        request.setHeight(userData.getHeight());
        request.setWeight(userData.getWeight());
        // imageid is set only when the upload is marked done and the path is valid; otherwise it
        // stays unset.
        if (userData.isImageUploaded() && Assert.isValid(userData.getUserAvatarPath())) {
            request.setImageid(userData.getUserAvatarPath());
        }
        // The device's default time zone ID, such as "Asia/Kolkata", is sent with the
        // registration.
        request.setTimezone(TimeZone.getDefault().getID());
        request.setDevice(deviceDetails);
        request.setOtpReq(userData.getOtpReq());
        Type type = new TypeToken<BaseAPIResponse<GenTokenResp>>() {}.getType();
        return postSigned(Constants.REGISTRATION_URL, request, type);
    }

    /**
     * Uploads the avatar at the path (scaled to a PNG, as a multipart "icon" image) and emits the
     * image id the server gives it; emits "" when there is no avatar.
     */
    public static Observable<String> getImageFromDeviceAndUpload(String avatarPath) {
        // fromCallable defers the work: nothing is read or uploaded until subscription, and then
        // it runs on an io thread. An IOException thrown inside reaches the subscriber as onError.
        return Observable.fromCallable(() -> {
            if (!Assert.isValid(avatarPath)) {
                // An invalid path emits an empty string rather than null, because RxJava 2 treats
                // a null from the callable as an error.
                return "";
            }
            // decodeFile returns null for a missing or undecodable file, and that case becomes the
            // IOException below.
            Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
            if (bitmap == null) {
                throw new IOException("Unable to read the avatar " + avatarPath);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The bitmap is scaled to 250 by 250 and then compressed to PNG. PNG is lossless, so
            // the quality of 100 has no effect.
            ImageUtils.scaleImage(bitmap, AVATAR_SIZE, AVATAR_SIZE).compress(Bitmap.CompressFormat.PNG, 100, png);
            // The image goes as Base64 text without line breaks in a text/plain part, next to the
            // type and owner parts.
            MultiPartUploadOptions options = new MultiPartUploadOptions.Builder()
                    .addMultiPart("type", "text/plain", "icon")
                    .addMultiPart("owner", "text/plain", "__TEMP__")
                    .addMultiPart("scaledImage", "text/plain", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
                    .build();
            // A synchronous call, which is acceptable here only because the callable already runs
            // on the io thread.
            DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(
                    new DataDownloadManager.DownloadRequest.Builder(Constants.URL_IMAGE_UPLOAD)
                            .multiPartUpload(options)
                            .build());
            // A non-success status or an empty body fails the stream, with the response code in
            // the message.
            if (!status.isSuccess() || status.dataAsBytes == null) {
                throw new IOException("Avatar upload failed: " + status.responseCode);
            }
            JSONObject reply = new JSONObject(new String(status.dataAsBytes, "UTF-8"));
            Iterator<String> keys = reply.keys();
            if (!keys.hasNext()) {
                throw new IOException("No image id in the upload reply");
            }
            // Takes the value of the first key the reply's iterator gives, whatever that key is
            // called. For {"k":"id7"} it emits "id7".
            return reply.getString(keys.next());
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Stores the signed-in state and tells the app a user logged in (modules, profile, services).
     */
    public static void handleUserAuthenticationState(@NonNull AuthState authState, String userId, @NonNull Context context) {
        // The application context is passed, not the caller's.
        AuthManager.getInstance().setAuthState(authState, context.getApplicationContext());
        GetActive.onLogin(userId);
        GetActive.addCrashlyticsTag("USER_STATUS", userId);
    }

    /**
     * Registers the FCM token and makes the Freshchat user the signed-in user.
     */
    public static void initializeFCMAndFreshchat(String userId, @NonNull Context context) {
        Context appContext = context.getApplicationContext();
        // Registers the FCM token with the argument true.
        FCMTokenManager.getInstance(appContext).registerToken(true);
        FreshchatUser freshchatUser = Freshchat.getInstance(appContext).getUser();
        // The Freshchat user is reset only when it exists, userId is non-null, and its email
        // differs from userId ignoring case. A stored "ID1" with userId "id1" is left as is; a
        // null email is replaced.
        if (freshchatUser != null && userId != null
                && (freshchatUser.getEmail() == null || !freshchatUser.getEmail().equalsIgnoreCase(userId))) {
            Freshchat.resetUser(appContext);
            // The Freshchat user's email field is set to the user id, not to an email address.
            freshchatUser.setEmail(userId);
            Freshchat.getInstance(appContext).setUser(freshchatUser);
        }
    }

    /**
     * Deletes the run-riot runs kept on the device, so a new user starts with none.
     */
    public static void deleteRunRiotRealmData() {
        // All five run tables are cleared in one transaction on the events Realm configuration.
        // The lambda returns null only because executeTxn expects a value.
        RealmObjectBase.executeTxn(realm -> {
            realm.delete(UserState.class);
            realm.delete(GPSLocationInfo.class);
            realm.delete(ServerUserRunStatus.class);
            realm.delete(ServerCommunicationStatus.class);
            realm.delete(RunEventPersistance.class);
            return null;
        }, EventsRealmModule.getRealmConfig());
    }

    /**
     * Package-private so ChangePasswordRepository can share it. The signature options are built
     * from the same body object that is posted, and the status is mapped through
     * BaseAPIResponse.from to the caller's type.
     */
    static <T> Observable<BaseAPIResponse<T>> postSigned(String url, Object body, Type type) {
        return new DataDownloadManager.DownloadRequest.Builder(url)
                .method(HTTP_METHOD.POST)
                .postData(PostData.with(body))
                .contentType("application/json")
                .withAuth(new HMACSigAuthOptions(body))
                .asJSON(type)
                .asObservable(DataDownloadManager.getInstance())
                .map(status -> BaseAPIResponse.<T>from(status));
    }
}
