/*
 * Persists one day's totals and goal results in Realm, keyed by its date string. Realm does not
 * store the object-typed fields because they are marked ignored. processBeforeSave writes each of
 * them into a JSON string column, and the object getters parse those columns back on every call.
 * Both save paths run processBeforeSave before writing.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Type;
import java.util.List;

public class DaySummary extends RealmObject {
    /**
     * This is the Realm primary key, so saving again with the same date replaces the stored row
     * instead of adding a second one.
     */
    @PrimaryKey
    private String date;

    private String totalString;
    @Ignore
    private Total total;

    private String dailyGoalSummaryString;
    @Ignore
    private UserGoalSummary dailyGoalSummary;

    private String extGoalSummaryString;
    @Ignore
    private List<UserGoalSummary> extGoalSummary;

    public String getDate() {
        return date;
    }

    public String getTotalString() {
        return totalString;
    }

    public String getDailyGoalSummaryString() {
        return dailyGoalSummaryString;
    }

    public String getExtGoalSummaryString() {
        return extGoalSummaryString;
    }

    public UserGoalSummary getDailyGoalSummary() {
        // The result is parsed fresh from the column on each call, so changes to the returned
        // object never reach storage.
        return JSONAdapter.toObjectSafe(dailyGoalSummaryString, UserGoalSummary.class);
    }

    public List<UserGoalSummary> getExtGoalSummary() {
        // The anonymous TypeToken subclass keeps the List element type that erasure would drop, so
        // parsing yields UserGoalSummary items.
        Type listType = new TypeToken<List<UserGoalSummary>>(){}.getType();

        return JSONAdapter.toObjectSafe(extGoalSummaryString, listType);
    }

    public Total getTotal() {
        return JSONAdapter.toObjectSafe(totalString, Total.class);
    }

    /**
     * This must run before any write, because the JSON columns are filled only here from the
     * ignored fields.
     */
    private void processBeforeSave() {
        totalString = JSONAdapter.toJSONString(total);

        dailyGoalSummaryString = JSONAdapter.toJSONString(dailyGoalSummary);

        extGoalSummaryString = JSONAdapter.toJSONString(extGoalSummary);
    }

    /**
     * Converts every item first, then writes the whole list with insertOrUpdate inside a single
     * executeTxn call. The lambda's null return carries no result.
     */
    public static void save(List<DaySummary> daySummaries) {
        for (DaySummary summary : daySummaries){
            summary.processBeforeSave();
        }
        RealmObjectBase.executeTxn(realm -> {
            realm.insertOrUpdate(daySummaries);

            return null;
        }, ActivityRealmModule.getRealmConfig());
    }

    public void save() {
        processBeforeSave();

        RealmObjectBase.save(this, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Primary-key lookup, so the date string must equal the stored key exactly.
     */
    public static DaySummary get(String date) {
        return RealmObjectBase.getByPrimaryKey(date, DaySummary.class, ActivityRealmModule.getRealmConfig());
    }
}
