/*
 * Drives a single-day steps screen. It holds one selected day as a yyyy-MM-dd string and turns
 * that day's DaySummary into display strings, a goal summary for the pie chart and bar chart data,
 * all published through LiveData. loadData selects today, while moveToDate and didPress change the
 * day. Every change runs preProcessData, which first shows whatever DaySummary.get returns, raises
 * the loader if that is null and calls the server when a refresh is needed. A successful server
 * answer is never read directly; it only reruns processData. All subscriptions go into one
 * CompositeDisposable that onCleared disposes.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import in.mpower.getactive.mapp.android.activity.StepsRefactor.StepsAPIHandler;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.DaySummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.UserGoalSummary;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DayStepsDataViewModel extends AndroidViewModel {

    /**
     * Static, so every instance shares it. processData resets its zone to the device default, and
     * all parsing and formatting of currentDate in this class goes through it, so dates made by
     * navigation keep the yyyy-MM-dd form.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Collects each server subscription so that onCleared can cancel requests still in flight.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Every LiveData here is written with postValue, which hands the value to the main thread, so
     * the server callbacks can update them from whatever thread the Single delivers on.
     */
    MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
    MutableLiveData<String> dateTitleLiveData = new MutableLiveData<>();
    MutableLiveData<String> totalStepsMutableLiveData = new MutableLiveData<>();
    MutableLiveData<String> totalCaloriesMutableLiveData = new MutableLiveData<>();
    MutableLiveData<String> totalDistanceMutableLiveData = new MutableLiveData<>();
    MutableLiveData<UserGoalSummary> pieChartMutableLveData = new MutableLiveData<>();
    MutableLiveData<String> percentageStringMutableLiveData = new MutableLiveData<>();
    MutableLiveData<Boolean> showLoaderMutableLiveData = new MutableLiveData<>();

    /**
     * Created on the first processed day and then mutated in place, so later posts send the same
     * instance. It stays null until a non-null DaySummary has been processed.
     */
    private BarData barData;

    public DaySummary getDaySummary() {
        return daySummary;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public BarData getBarData() {
        return barData;
    }

    private MutableLiveData<BarData> barDataMutableLiveData = new MutableLiveData<>();
    /**
     * Re-read from DaySummary.get on every processData; null means nothing is stored for
     * currentDate yet.
     */
    private DaySummary daySummary;
    /**
     * Selected day as a yyyy-MM-dd string; null until loadData or moveToDate runs.
     */
    private String currentDate;

    public DayStepsDataViewModel(@NonNull Application application) {
        super(application);
    }

    public CompositeDisposable getDisposable() {
        return disposable;
    }

    public MutableLiveData<String> getErrorMessageLiveData() {
        return errorMessageLiveData;
    }

    public MutableLiveData<String> getDateTitleLiveData() {
        return dateTitleLiveData;
    }

    public MutableLiveData<String> getTotalStepsMutableLiveData() {
        return totalStepsMutableLiveData;
    }

    public MutableLiveData<String> getTotalCaloriesMutableLiveData() {
        return totalCaloriesMutableLiveData;
    }

    public MutableLiveData<String> getTotalDistanceMutableLiveData() {
        return totalDistanceMutableLiveData;
    }

    public MutableLiveData<UserGoalSummary> getPieChartMutableLveData() {
        return pieChartMutableLveData;
    }

    public MutableLiveData<String> getPercentageStringMutableLiveData() {
        return percentageStringMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowLoaderMutableLiveData() {
        return showLoaderMutableLiveData;
    }

    public MutableLiveData<BarData> getBarDataMutableLiveData() {
        return barDataMutableLiveData;
    }

    /**
     * Entry point: selects today, then publishes any cached data and decides whether to fetch.
     */
    public void loadData() {
        setCurrentDay();
        preProcessData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels a pending fetch so its callbacks no longer post into a cleared model.
        disposable.dispose();
    }

    /**
     * Jumps straight to the given day with none of the bounds checks that didPress applies; the
     * string must match yyyy-MM-dd for the later parses to succeed.
     */
    public void moveToDate(String date) {
        this.currentDate = date;
        preProcessData();
    }

    private void preProcessData() {
        // Cached data is published before any fetch starts, and the loader is shown only when that
        // cache lookup returned null.
        processData();
        showLoaderMutableLiveData.postValue(daySummary == null);
        if (isRefreshRequired()) {
            loadFromServer();
        }
    }

    /**
     * A day is fetched when nothing is cached or when it lies within the last 30 days: a cached
     * day 40 days back is not fetched again, but a cached day 10 days back is.
     */
    private boolean isRefreshRequired() {
        return daySummary == null || !isOlderThanMonth();
    }

    private boolean isOlderThanMonth(){
        // evaluated in long arithmetic
        long month = 30L*24*60*60*1000;
        // minLimit is now minus 2,592,000,000 ms (30 days); a day counts as older only when its
        // midnight falls before that instant.
        long minLimit = new Date().getTime() - month;
        try {
            if(dateFormat.parse(currentDate).getTime() < minLimit){
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure also lands here, so an unparseable date counts as needing a refresh.
        return false;
    }

    private void processData() {
        // Resets the shared formatter's zone first, so later parses of currentDate in this class
        // follow the device's current zone.
        dateFormat.setTimeZone(TimeZone.getDefault());
        daySummary = DaySummary.get(currentDate);
        // With no cache, every LiveData keeps its previous value; preProcessData then shows the
        // loader and fetches.
        if (daySummary == null) {
            return;
        }
        dateTitleLiveData.postValue(getDateString());
        totalStepsMutableLiveData.postValue(FormatterUtil.formatNumber(daySummary.getTotal().getSteps()));
        totalCaloriesMutableLiveData.postValue(FormatterUtil.formatNumber(daySummary.getTotal().getCalories()) + " Cal");
        String distance = UnitSystemUtils.distanceToString(daySummary.getTotal().getDistance());
        totalDistanceMutableLiveData.postValue(distance + " "+ UnitSystemUtils.getDistanceUnit());
        // Achieved is scaled to percent and truncated by the int cast: 0.734 gives 73.4, which is
        // shown as 73%.
        int percentage = (int) (daySummary.getDailyGoalSummary().getAchieved() * 100f);
        pieChartMutableLveData.postValue(daySummary.getDailyGoalSummary());
        percentageStringMutableLiveData.postValue(String.valueOf(percentage) + "%");
        processBarGraphData();
    }

    private void processBarGraphData() {
        // Each goal summary becomes one bar at x = index - 1, so index 1 lands at x 0. Its color
        // comes from Color.parseColor, which throws IllegalArgumentException on an unrecognised
        // string.
        List<UserGoalSummary> stepsList = daySummary.getExtGoalSummary();
        List<BarEntry> barEntries = new ArrayList<>();
        List<Integer> colorList = new ArrayList<>();
        for (UserGoalSummary goalSummary : stepsList) {
            BarEntry entry = new BarEntry(goalSummary.getIndex()-1, goalSummary.getValue());
            barEntries.add(entry);
            colorList.add(Color.parseColor(goalSummary.getColor()));

        }

        // The existing data set is reused, so the chart keeps the same BarData object and only its
        // values and colors change.
        if (barData != null && barData.getDataSetCount() > 0) {
            BarDataSet set = (BarDataSet) barData.getDataSetByIndex(0);
            set.setValues(barEntries);
            set.setColors(colorList);
            barDataMutableLiveData.postValue(barData);
        } else {
            // First build: a single unlabeled data set with icons and per-bar value text turned
            // off.
            BarDataSet set = new BarDataSet(barEntries, "");
            set.setColors(colorList);
            set.setDrawIcons(false);
            set.setDrawValues(false);
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);

            barData = new BarData(dataSets);
            barDataMutableLiveData.postValue(barData);
        }
    }

    /**
     * Computes the neighbouring day and drops the tap if isValidDate rejects it. Otherwise it
     * makes that day current and reloads through the same path as loadData.
     */
    public void didPress(TapAction action) {
        String longDateString = action == TapAction.NEXT ? getNextDate() : getPreviousDate();
        if (!isValidDate(longDateString, action)) {
            return;
        }
        currentDate = longDateString;
        preProcessData();
    }

    /**
     * NEXT rejects a day whose midnight is after now, so today passes and tomorrow does not.
     * PREVIOUS rejects a day before the start of the registration day. A missing profile, a
     * missing registration date or an unparseable string all count as valid.
     */
    private Boolean isValidDate(String date, TapAction action) {

        try {
            long timestamp = dateFormat.parse(date).getTime();
            if (action == TapAction.NEXT) {
                if (timestamp > new Date().getTime()) {
                    return false;
                }
            } else {
                UserProfile profile = ProfileDataManager.getInstance().getData(null);
                if (profile != null) {
                    Date registrationDate = profile.getRegistrationDate();
                    if (registrationDate == null) {
                        return true;
                    }
                    Date startOfDate = DateUtils.getStartOfDate(registrationDate, TimeZone.getDefault());
                    if (startOfDate.getTime() > timestamp) {
                        return false;
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The next day is formatted back with the shared pattern. If currentDate cannot be parsed it
     * is returned unchanged, and didPress then reprocesses the same day.
     */
    private String getNextDate() {
        try {
            Date startDate = dateFormat.parse(currentDate);
            if(startDate.compareTo(new Date()) > 1) {
                return currentDate;
            }
            Date nextDate = DateUtils.shiftby(startDate, Calendar.DAY_OF_WEEK, 1, TimeZone.getDefault());
            return dateFormat.format(nextDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDate;
    }

    /**
     * One day back, with no lower bound here; isValidDate enforces the registration limit.
     */
    private String getPreviousDate() {
        try {
            Date startDate = dateFormat.parse(currentDate);
            Date nextDate = DateUtils.shiftby(startDate, Calendar.DAY_OF_WEEK, -1, TimeZone.getDefault());
            return dateFormat.format(nextDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDate;
    }

    /**
     * Also used by MonthStepsDataViewModel.didPress, where the same two values step by month.
     */
    public enum TapAction {
        NEXT,
        PREVIOUS
    }

    /**
     * Formats currentDate as d MMM yyyy in the device locale and compares the text with today and
     * yesterday in that same format. A match is replaced by Today or Yesterday, and an unparseable
     * date yields an empty title.
     */
    private String getDateString() {

        SimpleDateFormat dateString=new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        SimpleDateFormat shortDateString=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date todaysData=new Date();
        Date yesterdayData=DateUtils.shiftby(todaysData, Calendar.DAY_OF_MONTH, -1);
        String todayString = dateString.format(todaysData);
        String yesterDayString= dateString.format(yesterdayData);
        String currentDateString = "";
        try {
            Date datefromCurrentDateString = shortDateString.parse(currentDate);
            currentDateString = dateString.format(datefromCurrentDateString);
            if (currentDateString.equalsIgnoreCase(todayString)) {
                currentDateString = "Today";
            } else if (currentDateString.equalsIgnoreCase(yesterDayString)) {
                currentDateString = "Yesterday";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateString;
    }

    /**
     * processData re-reads the cache for whatever currentDate holds when the answer arrives, so a
     * tap made during the request shows the newer day.
     */
    private void loadFromServer() {
        StepsAPIHandler.fetchDaySteps(currentDate).subscribe(new SingleObserver<BaseAPIResponse<DaySummary>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable.add(d);
            }

            @Override
            public void onSuccess(BaseAPIResponse<DaySummary> daySummaryBaseAPIResponse) {
                showLoaderMutableLiveData.postValue(false);
                // A failed response still refreshes the screen when a cache exists, so an error is
                // posted only when there is nothing to show.
                if (daySummaryBaseAPIResponse.isSuccess() || daySummary != null) {
                    processData();
                } else {
                    errorMessageLiveData.postValue(daySummaryBaseAPIResponse.getErrorMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                showLoaderMutableLiveData.postValue(false);
                // A network error is shown only when no cached summary exists; otherwise the
                // cached view stays on screen without a message.
                if (daySummary == null) {
                    errorMessageLiveData.postValue(e.getMessage());
                }
            }
        });
    }

    private void setCurrentDay() {
        // Today's date, rendered in the shared formatter's current zone.
        Date today = new Date();
        currentDate = dateFormat.format(today);
    }

}
