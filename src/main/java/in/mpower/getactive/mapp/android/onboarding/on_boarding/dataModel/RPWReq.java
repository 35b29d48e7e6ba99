/*
 * Request holding an email, access token, Password and OTP. It is Parcelable, and the nested
 * Password is written through its own parcelling, so the encoded text and its scheme both survive.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

public class RPWReq implements Parcelable {

    private String emailId;
    private String accessToken;
    private Password pass;
    private String otp;

    /**
     * Full constructor; the email-only one leaves token, password and OTP null for the setters.
     */
    public RPWReq(String emailId, String accessToken, Password pass, String otp) {
        this.emailId = emailId;
        this.accessToken = accessToken;
        this.pass = pass;
        this.otp = otp;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setPass(Password pass) {
        this.pass = pass;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Password getPass() {
        return pass;
    }

    public String getOtp() {
        return otp;
    }

    public RPWReq(String emailId) {
        this.emailId = emailId;

    }

    /**
     * Reads email, token, OTP and then the Password, matching writeToParcel. The Password class
     * loader is given so its CREATOR can be found.
     */
    protected RPWReq(Parcel in) {
        emailId = in.readString();
        accessToken = in.readString();
        otp = in.readString();
        // A null pass was written as a null marker and reads back as null.
        pass = in.readParcelable(Password.class.getClassLoader());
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
        dest.writeParcelable(pass, flags);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RPWReq> CREATOR = new Parcelable.Creator<RPWReq>() {
        @Override
        public RPWReq createFromParcel(Parcel in) {
            return new RPWReq(in);
        }

        @Override
        public RPWReq[] newArray(int size) {
            return new RPWReq[size];
        }
    };
}
