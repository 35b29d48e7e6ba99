/*
 * Password holder whose public constructor stores the text UTF-8 then Base64 encoded. A scheme tag
 * records how pwd is encoded, and it is parcelled as pwd followed by the scheme name.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Password implements Parcelable {

    private String pwd;

    public void setEncScheme(ENC_SCHEME encScheme) {
        this.encScheme = encScheme;
    }

    /**
     * Defaults to UTF8_BASE64 to match the public constructor. setPwd and setEncScheme change the
     * text and the tag independently.
     */
    private ENC_SCHEME encScheme = ENC_SCHEME.UTF8_BASE64;

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPwd() {
        return pwd;
    }

    protected Password(Parcel in) {
        pwd = in.readString();
        // valueOf throws if the parcelled name is not an ENC_SCHEME constant.
        encScheme = ENC_SCHEME.valueOf(in.readString());
    }

    public Password(String pwd) {
        // convert pwd in base64
        byte[] data = new byte[0];
        try {
            // A null pwd throws NullPointerException here. UTF-8 support is required on every Java
            // platform, so the catch is not reached in practice.
            data = pwd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT wraps long output and ends with a newline; for example "abc" becomes
        // "YWJj" followed by a newline.
        this.pwd = Base64.encodeToString(data, Base64.DEFAULT);
    }

    public enum ENC_SCHEME {
        PLAIN, UTF8_BASE64
    }

    public ENC_SCHEME getEncScheme() {
        return encScheme;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pwd);
        dest.writeString(encScheme.name());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Password> CREATOR = new Parcelable.Creator<Password>() {
        @Override
        public Password createFromParcel(Parcel in) {
            return new Password(in);
        }

        @Override
        public Password[] newArray(int size) {
            return new Password[size];
        }
    };
}
