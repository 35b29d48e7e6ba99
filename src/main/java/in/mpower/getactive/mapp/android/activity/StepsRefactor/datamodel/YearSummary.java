/*
 * Persists one year's totals, per-month goal results and extended goal results in Realm, keyed by
 * a date string. As in the day and month records, each object field is Realm-ignored and serves
 * only as input to processBeforeSave. processBeforeSave writes each one as JSON into its matching
 * string column, and the getters read back only from those columns.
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

public class YearSummary extends RealmObject {
    @PrimaryKey
    private String date;

    private String totalString;
    @Ignore
    private Total total;

    private String monthlyGoalSummaryString;
    /**
     * Its items are MonthlyUserGoalSummary, not UserGoalSummary, so they are parsed with their own
     * type token.
     */
    @Ignore
    private List<MonthlyUserGoalSummary> monthlyGoalSummary;

    private String extGoalSummaryString;
    @Ignore
    private List<UserGoalSummary> extGoalSummary;

    public String getDate() {
        return date;
    }

    public String getTotalString() {
        return totalString;
    }

    public String getMonthlyGoalSummaryString() {
        return monthlyGoalSummaryString;
    }

    public String getExtGoalSummaryString() {
        return extGoalSummaryString;
    }

    /**
     * The list is rebuilt from the stored column on each call, so edits to it are never written
     * back.
     */
    public List<MonthlyUserGoalSummary> getMonthlyGoalSummary() {
        Type listType = new TypeToken<List<MonthlyUserGoalSummary>>(){}.getType();

        return JSONAdapter.toObjectSafe(monthlyGoalSummaryString, listType);
    }

    public List<UserGoalSummary> getExtGoalSummary() {
        Type listType = new TypeToken<List<UserGoalSummary>>(){}.getType();

        return JSONAdapter.toObjectSafe(extGoalSummaryString, listType);
    }

    public Total getTotal() {
        return JSONAdapter.toObjectSafe(totalString, Total.class);
    }

    /**
     * The three assignments are independent; each column depends only on its own ignored field.
     */
    private void processBeforeSave() {
        totalString = JSONAdapter.toJSONString(total);

        monthlyGoalSummaryString = JSONAdapter.toJSONString(monthlyGoalSummary);

        extGoalSummaryString = JSONAdapter.toJSONString(extGoalSummary);
    }

    /**
     * processBeforeSave runs first so the stored columns reflect the ignored fields at the moment
     * of writing.
     */
    public void save() {
        processBeforeSave();

        RealmObjectBase.save(this, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Uses the same Realm configuration that save writes to, so a saved year can be found by its
     * date.
     */
    public static YearSummary get(String date) {
        return RealmObjectBase.getByPrimaryKey(date, YearSummary.class, ActivityRealmModule.getRealmConfig());
    }
}
