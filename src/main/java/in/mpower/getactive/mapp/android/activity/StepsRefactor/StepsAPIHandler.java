/*
 * Fetches step summaries from the activity summary endpoint for one period type and reference
 * date, returning RxJava Singles. Each method formats the URL from a STEPS_CHRONO_TYPE value and
 * the given date string, then issues a GET through DDMRx. For the month, day, year and overall
 * calls, a map step saves a non-null payload before passing the response on, so subscribers see it
 * only after the save returns. The weekly call returns its list without saving.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.ChronoSummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.DaySummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.MonthSummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.STEPS_CHRONO_TYPE;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.YearSummary;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DDMRx;

import io.reactivex.Single;

import java.lang.reflect.Type;
import java.util.List;

public class StepsAPIHandler {

    // month summary api
    public static Single<BaseAPIResponse<MonthSummary>> fetchMonthSteps(String lastUpdatedDateString) {

        // The chrono type fills the first path segment through its string form and the date string
        // fills the second, inserted as given without encoding; smoothened=true is always
        // requested.
        String url = String.format("https://www.fitness-api.example/api/m1/user/data/act/smry/%s/%s?smoothened=true", STEPS_CHRONO_TYPE.MONTHLY, lastUpdatedDateString);
        return DDMRx.doUserModeGetAPI(url, MonthSummary.class)
                .map(it -> {
                    MonthSummary summary = it.getData();
                    // Runs once per successful response, since a failed request never reaches this
                    // map; a null payload is passed on unsaved.
                    if (summary != null) summary.save();
                    return it;
                });
    }

    // day summary api
    public static Single<BaseAPIResponse<DaySummary>> fetchDaySteps(String lastUpdatedDateString) {
        String url = String.format("https://www.fitness-api.example/api/m1/user/data/act/smry/%s/%s?smoothened=true", STEPS_CHRONO_TYPE.DAILY, lastUpdatedDateString);
        return DDMRx.doUserModeGetAPI(url, DaySummary.class)
                .map(it -> {
                    DaySummary day = it.getData();
                    if (day != null) day.save();
                    return it;
                });
    }

    // year summary api
    public static Single<BaseAPIResponse<YearSummary>> fetchYearSteps(String lastUpdatedDateString) {

        String url = String.format("https://www.fitness-api.example/api/m1/user/data/act/smry/%s/%s?smoothened=true", STEPS_CHRONO_TYPE.YEARLY, lastUpdatedDateString);
        return DDMRx.doUserModeGetAPI(url, YearSummary.class)
                .map(it -> {
                    YearSummary year = it.getData();
                    if (year != null) year.save();
                    return it;
                });
    }

    // week summary api, returns one summary per day
    public static Single<BaseAPIResponse<List<DaySummary>>> fetchWeekSteps(String lastUpdatedData) {
        // An anonymous TypeToken subclass keeps the List<DaySummary> element type that erasure
        // would otherwise drop, so the parser can build DaySummary items.
        Type listType = new TypeToken<List<DaySummary>>(){}.getType();

        String url = String.format("https://www.fitness-api.example/api/m1/user/data/act/smry/%s/%s?smoothened=true", STEPS_CHRONO_TYPE.WEEKLY, lastUpdatedData);
        // Unlike the other calls, the daily summaries in this list are not saved here.
        return DDMRx.doUserModeGetAPI(url, listType);
    }

    // overall summary api
    public static Single<BaseAPIResponse<ChronoSummary>> fetchOverallSteps(String lastUpdatedDate) {
        String url = String.format("https://www.fitness-api.example/api/m1/user/data/act/smry/%s/%s?smoothened=true", STEPS_CHRONO_TYPE.OVERALL, lastUpdatedDate);

        return DDMRx.doUserModeGetAPI(url, ChronoSummary.class)
                .map(it -> {
                    ChronoSummary summary = it.getData();
                    if (summary != null) summary.save();
                    return it;
                });
    }

}
