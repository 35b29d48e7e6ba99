/*
 * Carries an email and a message tagged as ALREADY_REGISTERED or RESET_PASSWORD_SUCCESSFUL. It is
 * Parcelable, writing email, message and then the type's name.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

public class SignInMessageData implements Parcelable {

    public enum MESSAGE_TYPE { ALREADY_REGISTERED, RESET_PASSWORD_SUCCESSFUL }

    private String email = null;
    private String message = null;
    /**
     * Null by default; writeToParcel calls toString on it, so a type must be set before
     * parcelling.
     */
    private MESSAGE_TYPE type = null;

    public SignInMessageData(String email, String message, MESSAGE_TYPE type) {
        this.email = email;
        this.message = message;
        this.type = type;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(MESSAGE_TYPE type) {
        this.type = type;
    }

    /**
     * Reads in writing order, and valueOf turns the name back into the constant, throwing for an
     * unknown name. The constructor is private, so only CREATOR builds from a parcel.
     */
    private SignInMessageData(Parcel in) {
        email = in.readString();
        message = in.readString();
        type = MESSAGE_TYPE.valueOf(in.readString());
    }

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }

    public MESSAGE_TYPE getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(message);
        // An enum constant's toString without an override is its name, which valueOf expects when
        // reading back.
        dest.writeString(type.toString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SignInMessageData> CREATOR = new Parcelable.Creator<SignInMessageData>() {
        @Override
        public SignInMessageData createFromParcel(Parcel in) {
            return new SignInMessageData(in);
        }

        @Override
        public SignInMessageData[] newArray(int size) {
            return new SignInMessageData[size];
        }
    };
}
