/*
 * Three private string fields for email, access token and OTP, with no accessors.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

public class OTPReqData {
    private String emailId;
    private String accessToken;
    private String otp;
}
