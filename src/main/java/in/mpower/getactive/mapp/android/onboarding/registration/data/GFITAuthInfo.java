/*
 * Holds Google Fit authorisation details (user ID, device ID, token and status) and carries them
 * between Android components as a Parcelable. The parcel constructor reads the four strings back
 * in the same order that writeToParcel writes them, and that matching order is what keeps a round
 * trip intact.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents google fit auth info
 */
public class GFITAuthInfo implements Parcelable {
    private String userID;
    private String deviceID;
    private String token;
    /**
     * Starts as "AUTHORISED" for objects built from a token, but the parcel constructor replaces
     * it with whatever string was written into the parcel.
     */
    private String status = "AUTHORISED";

    public String getUserID() {
        return userID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getToken() {
        return token;
    }

    public GFITAuthInfo(Parcel in) {
        userID = in.readString();
        deviceID = in.readString();
        token = in.readString();
        status = in.readString();
    }

    /**
     * Sets only the token, so userID and deviceID stay null.
     */
    public GFITAuthInfo(String token) {
        this.token = token;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userID);
        dest.writeString(deviceID);
        dest.writeString(token);
        dest.writeString(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GFITAuthInfo> CREATOR = new Creator<GFITAuthInfo>() {
        @Override
        public GFITAuthInfo createFromParcel(Parcel in) {
            return new GFITAuthInfo(in);
        }

        @Override
        public GFITAuthInfo[] newArray(int size) {
            return new GFITAuthInfo[size];
        }
    };
}
