/*
 * Builds the three OTP requests: init, check and resend. Each picks the login endpoint for SIGN_IN
 * and the registration endpoint for any other context. It then POSTs the OTPLoginReq as the body,
 * signs it with HMACSigAuthOptions built from the same request, parses the JSON reply and maps it
 * through BaseAPIResponse.from. Because one request object is both the body and the signing input,
 * any field set on it before the call, such as the OTP or the access token, is sent with it. The
 * methods return the Observable, and callers subscribe and handle the reply.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.auth.HMACSigAuthOptions;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.GET_IN_CONTEXT;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPLoginReq;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInResp;

import io.reactivex.Observable;

import java.lang.reflect.Type;

public class OTPAPIHandler {

    public static Observable<BaseAPIResponse<SignInResp>> initOtp(@NonNull OTPLoginReq otpLoginReq ,@NonNull GET_IN_CONTEXT getInContext){
        String url;
        if(getInContext==GET_IN_CONTEXT.SIGN_IN){
            url="https://www.app-host.example/api/m1/user/auth/login/otp/init";
        }else {
            url="https://www.app-host.example/api/m1/user/regn/otp/init";
        }
        // The anonymous TypeToken subclass keeps the full generic type, so Gson can build a
        // BaseAPIResponse with a SignInResp inside it.
        Type type = new TypeToken<BaseAPIResponse<SignInResp>>() {}.getType();
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .method(HTTP_METHOD.POST)
                .postData(PostData.with(otpLoginReq))
                .withAuth(new HMACSigAuthOptions(otpLoginReq))
                .asJSON( type)
                .asObservable(DataDownloadManager.getInstance()).map(BaseAPIResponse::from);
    }

    public static Observable<BaseAPIResponse<SignInResp>> checkOtp(@NonNull OTPLoginReq otpLoginReq ,@NonNull GET_IN_CONTEXT getInContext){
        String url;
        // Only SIGN_IN selects the login path, and every other context value uses registration.
        if(getInContext==GET_IN_CONTEXT.SIGN_IN){
            url="https://www.app-host.example/api/m1/user/auth/login/otp/check";
        }else {
            url="https://www.app-host.example/api/m1/user/regn/otp/check";
        }
        Type type = new TypeToken<BaseAPIResponse<SignInResp>>() {}.getType();
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .method(HTTP_METHOD.POST)
                .postData(PostData.with(otpLoginReq))
                .withAuth(new HMACSigAuthOptions(otpLoginReq))
                .asJSON( type)
                .asObservable(DataDownloadManager.getInstance()).map(BaseAPIResponse::from);
    }

    public static Observable<BaseAPIResponse<SignInResp>> resendOtp(@NonNull OTPLoginReq otpLoginReq, @NonNull GET_IN_CONTEXT getInContext) {
        String url;
        if(getInContext==GET_IN_CONTEXT.SIGN_IN){
            url="https://www.app-host.example/api/m1/user/auth/login/otp/resend";
        }else {
            url="https://www.app-host.example/api/m1/user/regn/otp/resend";
        }
        Type type = new TypeToken<BaseAPIResponse<SignInResp>>() {}.getType();
        // The same pipeline as initOtp and checkOtp, with only the endpoint differing.
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .method(HTTP_METHOD.POST)
                .postData(PostData.with(otpLoginReq))
                .withAuth(new HMACSigAuthOptions(otpLoginReq))
                .asJSON( type)
                .asObservable(DataDownloadManager.getInstance()).map(BaseAPIResponse::from);
    }


}
