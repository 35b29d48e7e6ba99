/*
 * Stores one lifetime points total and registration date per signed-in user in the activity Realm,
 * keyed by the current user's id. Saving replaces any earlier row for that user.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class OverallPersistancePoints extends RealmObject {

    /**
     * Primary key: insertOrUpdate replaces the existing row with the same user id instead of
     * adding a second one.
     */
    @PrimaryKey
    private String userId;
    private long totalPoints;
    private long userRegnDate;

    public OverallPersistancePoints(String userId, long totalPoints, long userRegnDate) {
        this.userId = userId;
        this.totalPoints = totalPoints;
        this.userRegnDate = userRegnDate;
    }

    public String getUserId() {
        return userId;
    }

    public long getTotalPoints() {
        return totalPoints;
    }

    public long getUserRegnDate() {
        return userRegnDate;
    }

    /**
     * Realm needs a public no-argument constructor to build managed instances.
     */
    public OverallPersistancePoints() {
    }

    /**
     * Writes inside a Realm transaction; the lambda returns null because the helper expects a
     * return value.
     */
    public void save() {
        RealmObjectBase.executeTxn(r -> {
            r.insertOrUpdate(this);
            return null;
        }, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Reads the current user's id from the auth manager, so it must be called after someone is
     * logged in.
     */
    public static void save(long totalPoints, long regnDate) {
        final String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        OverallPersistancePoints persistancePoints = new OverallPersistancePoints(userId, totalPoints, regnDate);
        persistancePoints.save();
    }

    /**
     * Looks up the row keyed by the current user's id.
     */
    public static OverallPersistancePoints getData() {
        final String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        return RealmObjectBase.getByPrimaryKey(userId, OverallPersistancePoints.class, ActivityRealmModule.getRealmConfig());
    }

}
