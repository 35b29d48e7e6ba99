/*
 * Bundles an RPWReq with the PasswordSetttings that go with it, so both travel together in one
 * parcel; either part may be null.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

public class RPData implements Parcelable {

    /**
     * Both fields are package-private and null by default; the no-argument constructor leaves them
     * null until the setters run.
     */
    RPWReq req = null;
    PasswordSetttings settings = null;

    public RPData(RPWReq req, PasswordSetttings settings) {
        this.req = req;
        this.settings = settings;
    }

    public RPData() {
    }

    /**
     * Order matches writeToParcel, request first and then settings. writeParcelable records null
     * as a marker, so a null field reads back as null.
     */
    protected RPData(Parcel in) {
        req = in.readParcelable(RPWReq.class.getClassLoader());
        settings = in.readParcelable(PasswordSetttings.class.getClassLoader());
    }

    public static final Creator<RPData> CREATOR = new Creator<RPData>() {
        @Override
        public RPData createFromParcel(Parcel in) {
            return new RPData(in);
        }

        @Override
        public RPData[] newArray(int size) {
            return new RPData[size];
        }
    };

    public void setReq(RPWReq req) {
        this.req = req;
    }

    public void setSettings(PasswordSetttings settings) {
        this.settings = settings;
    }

    public RPWReq getReq() {
        return req;
    }

    public PasswordSetttings getSettings() {
        return settings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(req, flags);
        dest.writeParcelable(settings, flags);
    }
}
