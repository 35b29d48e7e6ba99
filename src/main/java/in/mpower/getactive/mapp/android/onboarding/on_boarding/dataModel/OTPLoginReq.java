/*
 * Request carrying an email, access token and OTP, plus the create_firebase_token flag. It is
 * Parcelable so it can travel in bundles, written field by field with the flag as a single byte.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

public class OTPLoginReq implements Parcelable {

    private String emailId;
    private String accessToken;
    private String otp;
    /**
     * Stays false unless the setter changes it; the email-only constructor does not touch it.
     */
    private boolean create_firebase_token = false;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCreate_firebase_token(boolean creat_firebase_token) {
        this.create_firebase_token = creat_firebase_token;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOtp() {
        return otp;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: email, token, OTP, then the flag.
     * Changing one order without the other scrambles the fields.
     */
    protected OTPLoginReq(Parcel in) {
        emailId = in.readString();
        accessToken = in.readString();
        otp = in.readString();
        // Any non-zero byte reads as true, though writeToParcel only writes 1 or 0.
        create_firebase_token = in.readByte() != 0;
    }

    /**
     * Token and OTP start null and are filled in by the setters.
     */
    public OTPLoginReq(String emailId) {
        this.emailId = emailId;
    }

    public boolean isCreate_firebase_token() {
        return create_firebase_token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(emailId);
        dest.writeString(accessToken);
        dest.writeString(otp);
        dest.writeByte((byte) (create_firebase_token ? 1 : 0));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<OTPLoginReq> CREATOR = new Parcelable.Creator<OTPLoginReq>() {
        @Override
        public OTPLoginReq createFromParcel(Parcel in) {
            return new OTPLoginReq(in);
        }

        @Override
        public OTPLoginReq[] newArray(int size) {
            return new OTPLoginReq[size];
        }
    };
}
