/*
 * A Realm model with one row per user, holding that user's total check-in points and total
 * check-in count. The row is keyed by the ID that AuthManager reports for the logged-in user. save
 * builds a fresh object for that user and passes it to RealmObjectBase.save, and getData looks it
 * up with the same key. Both therefore act on whoever is logged in at the moment of the call.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.dataModel;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CheckInCumilativeData extends RealmObject {

    @PrimaryKey String userId;

    long totalPoints;

    long totalCheckIns;

    public String getUserId() {
        return userId;
    }

    public long getTotalPoints() {
        return totalPoints;
    }

    public long getTotalCheckIns() {
        return totalCheckIns;
    }

    /**
     * Stores the values exactly as given; CheckInAPIHandler passes the history response's totals
     * here.
     */
    public static void save(long totalPoints, long totalCheckIns){
       String userId = AuthManager.getInstance().getCurrentLoggedInUser();
       CheckInCumilativeData cumilativeData = new CheckInCumilativeData(userId, totalPoints, totalCheckIns);
       RealmObjectBase.save(cumilativeData, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Reads only the row of the user logged in now, so rows saved under another user are never
     * returned.
     */
    public static CheckInCumilativeData getData(){
        return RealmObjectBase.getByPrimaryKey(AuthManager.getInstance().getCurrentLoggedInUser(),
                CheckInCumilativeData.class, ActivityRealmModule.getRealmConfig());
    }

    public String getTotalPointString(){

        // The long is first turned into a plain decimal string, such as 1500 into "1500", and then
        // handed to formatNumberWithDecimal.
        return CommonUtils.formatNumberWithDecimal(String.valueOf(totalPoints));
    }

    public String getTotalCheckInsString(){
        return CommonUtils.formatNumberWithDecimal(String.valueOf(totalCheckIns));
    }

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public CheckInCumilativeData() {
    }

    public CheckInCumilativeData(String userId, long totalPoints, long totalCheckIns) {
        this.userId = userId;
        this.totalPoints = totalPoints;
        this.totalCheckIns = totalCheckIns;
    }
}
