/*
 * Parcelable pair of strings for a chosen weight: the value text and the unit's enum name, which
 * WeightSelectionFragment compares against WeightUnit.LB.name().
 */
package in.mpower.getactive.mapp.android.onboarding.registration.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A weight as picked: the value text ("60.5" in KG, "121" in LB) and the unit's name.
 */
public class Weight implements Parcelable {

    public enum WeightUnit {KG, LB}

    private String value;
    private String unit;

    public Weight(String value, WeightUnit unit) {
        this.value = value;
        // The enum is kept as its name, so LB becomes "LB" and a null unit stays null.
        this.unit = unit == null ? null : unit.name();
    }

    /**
     * Must mirror writeToParcel's order, value first and unit second, or the two fields swap.
     */
    protected Weight(Parcel in) {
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
     * Used by Bundle.getParcelable to rebuild the Weight stored inside UserData.
     */
    public static final Creator<Weight> CREATOR = new Creator<Weight>() {
        @Override
        public Weight createFromParcel(Parcel in) {
            return new Weight(in);
        }

        @Override
        public Weight[] newArray(int size) {
            return new Weight[size];
        }
    };
}
