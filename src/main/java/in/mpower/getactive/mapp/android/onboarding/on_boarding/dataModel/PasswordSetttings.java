/*
 * Password rules carried in RPData and in the sign-in and RPW responses: minimum length, a regular
 * expression, a prompt and an error text. They are read-only after creation and Parcelable.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

public class PasswordSetttings implements Parcelable {

    /**
     * These defaults hold whenever a field is never assigned: minimum length 1 and no pattern or
     * texts.
     */
    private int minLength = 1;
    private String regExp = null;
    private String msg = null;
    private String errorMsg = null;

    /**
     * Yields the defaults. There are no setters, so other values come only from a parcel or
     * outside field assignment.
     */
    public PasswordSetttings() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: minLength, regExp, msg, errorMsg.
     */
    protected PasswordSetttings(Parcel in) {
        minLength = in.readInt();
        regExp = in.readString();
        msg = in.readString();
        errorMsg = in.readString();
    }

    public static final Creator<PasswordSetttings> CREATOR = new Creator<PasswordSetttings>() {
        @Override
        public PasswordSetttings createFromParcel(Parcel in) {
            return new PasswordSetttings(in);
        }

        @Override
        public PasswordSetttings[] newArray(int size) {
            return new PasswordSetttings[size];
        }
    };

    public int getMinLength() {
        return minLength;
    }

    public String getRegExp() {
        return regExp;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minLength);
        dest.writeString(regExp);
        dest.writeString(msg);
        dest.writeString(errorMsg);
    }
}
