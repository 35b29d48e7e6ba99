/*
 * Stores one points total per year in the activity Realm, keyed by the year string. Saving
 * replaces the total already stored for that year.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class YearPersistanceData extends RealmObject {

    /**
     * Primary key: each year string has at most one row, and saving again overwrites it.
     */
    @PrimaryKey
    String year;
    long totalPoints;

    public YearPersistanceData(String year, long points) {
        this.year = year;
        this.totalPoints = points;
    }

    public String getYear() {
        return year;
    }

    public long getTotalPoints() {
        return totalPoints;
    }

    public YearPersistanceData() {
    }

    /**
     * Runs insertOrUpdate inside a Realm transaction, so this year's earlier total is replaced.
     */
    public void save() {
        RealmObjectBase.executeTxn(r -> {
            r.insertOrUpdate(this);
            return null;
        }, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Looks up the stored row whose key is the given year string.
     */
    public static YearPersistanceData getYearDataWith(String year) {
        return RealmObjectBase.getByPrimaryKey(year, YearPersistanceData.class, ActivityRealmModule.getRealmConfig());
    }
}
