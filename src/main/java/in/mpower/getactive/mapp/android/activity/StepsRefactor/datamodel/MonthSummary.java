/*
 * Persists one month's totals and goal results in Realm under its date key. It mirrors the day
 * record, except that the daily goal results form a list here. processBeforeSave serializes the
 * ignored object fields into JSON string columns just before save. The getters parse those columns
 * back into new objects on each call.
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

public class MonthSummary extends RealmObject {
    @PrimaryKey
    private String date;

    private String totalString;
    @Ignore
    private Total total;

    private String dailyGoalSummaryString;
    @Ignore
    private List<UserGoalSummary> dailyGoalSummary;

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

    /**
     * Without this step the string columns keep their previous values, and the write stores
     * outdated JSON.
     */
    private void processBeforeSave() {
        totalString = JSONAdapter.toJSONString(total);

        dailyGoalSummaryString = JSONAdapter.toJSONString(dailyGoalSummary);

        extGoalSummaryString = JSONAdapter.toJSONString(extGoalSummary);
    }

    /**
     * Only a single-record save exists here; there is no batch variant, so each month is written
     * by its own call.
     */
    public void save() {
        processBeforeSave();

        RealmObjectBase.save(this, ActivityRealmModule.getRealmConfig());
    }

    public List<UserGoalSummary> getDailyGoalSummary() {
        // Uses the same type token as the extended list, because both columns hold JSON arrays of
        // UserGoalSummary.
        Type listType = new TypeToken<List<UserGoalSummary>>(){}.getType();

        return JSONAdapter.toObjectSafe(dailyGoalSummaryString, listType);
    }

    public List<UserGoalSummary> getExtGoalSummary() {
        Type listType = new TypeToken<List<UserGoalSummary>>(){}.getType();

        return JSONAdapter.toObjectSafe(extGoalSummaryString, listType);
    }

    public Total getTotal() {
        return JSONAdapter.toObjectSafe(totalString, Total.class);
    }

    /**
     * Returns the record stored under exactly this date key, read with the same Realm
     * configuration that save uses.
     */
    public static MonthSummary get(String date) {
        return RealmObjectBase.getByPrimaryKey(date, MonthSummary.class, ActivityRealmModule.getRealmConfig());
    }
}
