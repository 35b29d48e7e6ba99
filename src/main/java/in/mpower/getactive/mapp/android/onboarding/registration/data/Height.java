/*
 * Parcelable pair of strings for a chosen height: the value text and the unit's enum name. The
 * unit is stored as a name so a Parcel carries only strings.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A height as picked: the value text ("160" in CM, "5 5" for 5 feet 5 inches in FT_IN) and the
 * unit's name.
 */
public class Height implements Parcelable {

    public enum HeightUnit {CM, FT_IN}

    private String value;
    private String unit;

    public Height(String value, HeightUnit unit) {
        this.value = value;
        // A null unit stays null, and getUnit returns null for it.
        this.unit = unit == null ? null : unit.name();
    }

    /**
     * Reads in the same order writeToParcel writes: value, then unit.
     */
    protected Height(Parcel in) {
        value = in.readString();
        unit = in.readString();
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(unit);
    }

    /**
     * Lets Android rebuild a Height from a Parcel, for example when it is read back out of a
     * Bundle.
     */
    public static final Creator<Height> CREATOR = new Creator<Height>() {
        @Override
        public Height createFromParcel(Parcel in) {
            return new Height(in);
        }

        @Override
        public Height[] newArray(int size) {
            return new Height[size];
        }
    };
}
