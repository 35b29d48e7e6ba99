/*
 * Drives a monthly steps screen. It holds a yyyy-MM-dd date for the month and turns that month's
 * MonthSummary into total strings, a calendar grid, weekday labels and a GraphData for the line
 * chart, all published through LiveData. loadData starts from the date that
 * DateUtils.getStartofCurrentMonth returns, and didPress steps one month at a time using the day
 * model's TapAction. As in the day view, preProcessData publishes cached data first and fetches
 * only when needed, but here that means only when nothing is cached. The calendar list and
 * GraphData are single instances that each pass mutates and posts again.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import in.mpower.getactive.mapp.android.activity.StepsRefactor.StepsAPIHandler;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.MonthSummary;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MonthStepsDataViewModel extends AndroidViewModel {

    /**
     * After loadData this holds a yyyy-MM-dd date for the month. didPress moves it one month at a
     * time, while moveToDate accepts any string.
     */
    private String currentDate;
    private MonthSummary monthSummary;
    /**
     * One list instance is reused for every month. updateCalendar clears it, refills it and posts
     * this same object, so anyone holding the getDailyGoalSummary result sees its contents change.
     */
    private List<UserGoalSummary> dailyGoalSummary = new ArrayList<>();
    /**
     * Null until a cached month is processed; after that it is reused and mutated for later
     * months.
     */
    GraphData graphData;
    /**
     * Static and shared across instances. Unlike the day model, this class never resets the
     * formatter's time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public MonthStepsDataViewModel(@NonNull Application application) {
        super(application);
    }

    public MonthSummary getMonthSummary() {
        return monthSummary;
    }

    public String getCurrentDate() {
        return currentDate;
    }


    public GraphData getGraphData() {
        return graphData;
    }

    public List<UserGoalSummary> getDailyGoalSummary() {
        return dailyGoalSummary;
    }

    /**
     * Holds each fetch subscription so that onCleared can cancel it.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
    MutableLiveData<String> dateTitleLiveData = new MutableLiveData<>();
    MutableLiveData<String> totalStepsMutableLiveData = new MutableLiveData<>();
    MutableLiveData<String> totalCaloriesMutableLiveData = new MutableLiveData<>();
    MutableLiveData<String> totalDistanceMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<List<UserGoalSummary>> calendarMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<List<String>> weekDayListMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<GraphData> lineDataMutableLiveData = new MutableLiveData<>();
    MutableLiveData<Boolean> showLoaderMutableLiveData = new MutableLiveData<>();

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

    public MutableLiveData<List<UserGoalSummary>> getCalendarMutableLiveData() {
        return calendarMutableLiveData;
    }

    public MutableLiveData<List<String>> getWeekDayListMutableLiveData() {
        return weekDayListMutableLiveData;
    }

    public MutableLiveData<GraphData> getLineDataMutableLiveData() {
        return lineDataMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowLoaderMutableLiveData() {
        return showLoaderMutableLiveData;
    }

    /**
     * Starts from the current month, then publishes any cached data and fetches if needed.
     */
    public void loadData() {
        setCurrentDay();
        preProcessData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposable.dispose();
    }

    private void preProcessData() {
        processData();
        // The loader is shown only when the cache lookup for this month returned null.
        showLoaderMutableLiveData.postValue(monthSummary == null);
        if (isRefreshRequired()) {
            loadFromServer();
        }
    }

    public void moveToDate(String date) {
        this.currentDate = date;
        preProcessData();
    }

    /**
     * Maps a 1-based position to a date by shifting currentDate by index - 1 in the DAY_OF_YEAR
     * field: index 1 is a shift of zero and index 5 a shift of four. Returns null if currentDate
     * cannot be parsed.
     */
    public String getDateFor(int index) {
        try {
            Date date = dateFormat.parse(currentDate);
            date = DateUtils.shiftby(date, Calendar.DAY_OF_YEAR, index-1);
            return dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the day view, a cached month is never fetched again; only an empty cache triggers
     * loadFromServer.
     */
    private boolean isRefreshRequired() {
        return monthSummary == null;
    }

    private void processData() {
        // With no cache, every LiveData keeps its last value.
        monthSummary = MonthSummary.get(currentDate);
        if (monthSummary == null) {
            return;
        }
        dateTitleLiveData.postValue(getMonthString());
        totalStepsMutableLiveData.postValue(FormatterUtil.formatNumber(monthSummary.getTotal().getSteps()));
        totalCaloriesMutableLiveData.postValue(FormatterUtil.formatNumber(monthSummary.getTotal().getCalories()) + " Cal");
        String distance = UnitSystemUtils.distanceToString(monthSummary.getTotal().getDistance());
        totalDistanceMutableLiveData.postValue(distance + " " + UnitSystemUtils.getDistanceUnit());
        // The calendar and chart are rebuilt on every pass, including the pass after a server
        // answer.
        updateCalendar();
        processBarGraphData();
    }

    /**
     * Despite the bar naming, this builds line entries at x = index - 1, each colored by
     * Color.parseColor, which throws IllegalArgumentException on an unrecognised string.
     */
    private void processBarGraphData() {
        List<UserGoalSummary> stepsList = monthSummary.getExtGoalSummary();
        List<Entry> barEntries = new ArrayList<>();
        List<Integer> colorIntegers = new ArrayList<>();
        for (UserGoalSummary goalSummary : stepsList) {
            Entry entry = new Entry(goalSummary.getIndex() - 1, goalSummary.getValue());
            barEntries.add(entry);
            colorIntegers.add(Color.parseColor(goalSummary.getColor()));
        }

        // The colors are kept twice: as a boxed List for the data set, and unboxed into an int
        // array for GraphData.
        int[] colors = new int[colorIntegers.size()];
        Integer[] dummy = colorIntegers.toArray(new Integer[colorIntegers.size()]);
        for(int index=0;index<colorIntegers.size();index++){
            colors[index] = dummy[index];
        }

        // Reuse path: the first data set's values and colors are replaced and graphData's array is
        // swapped, so the same GraphData object is posted again.
        if (graphData != null && graphData.getLineData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) graphData.getLineData().getDataSetByIndex(0);
            set.setValues(barEntries);
            set.setColors(colorIntegers);
            graphData.colors = colors;
            lineDataMutableLiveData.postValue(graphData);
        } else {
            // First build: a single unlabeled data set with icons and point value text turned off.
            LineDataSet set = new LineDataSet(barEntries, "");
            set.setColors(colorIntegers);
            set.setDrawIcons(false);
            set.setDrawValues(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);

            LineData lineData = new LineData(dataSets);
            graphData = new GraphData(lineData, colors);
            lineDataMutableLiveData.postValue(graphData);
        }
    }

    private void updateCalendar() {
        // The list is cleared before refilling so that padding from an earlier month does not pile
        // up.
        dailyGoalSummary.clear();
        List<UserGoalSummary> stepSummary = monthSummary.getDailyGoalSummary();
        dailyGoalSummary.addAll(stepSummary);

        // If parsing currentDate fails, the exception is swallowed and nothing is posted, though
        // the list already holds the unpadded entries.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        try {
            cal.setTime(dateFormat.parse(currentDate));
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and one fewer placeholder than
            // that is inserted. A Wednesday (4) adds three.
            int offset = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if(offset==7){
                offset = 0;
            }
            // Placeholders are inserted at the front, which pushes the first real entry into its
            // weekday column of a Sunday-first grid.
            int index = 0;
            while (index<offset){
                dailyGoalSummary.add(index, UserGoalSummary.getDefaultInstance());
                index++;
            }
            weekDayListMutableLiveData.postValue(getDayList());
            // Posts the same list instance that getDailyGoalSummary returns.
            calendarMutableLiveData.postValue(dailyGoalSummary);
        } catch (Exception e) {

        }
    }

    /**
     * The labels start on Sunday to match the offset counted from Calendar.SUNDAY = 1 in
     * updateCalendar. Each call returns a new list.
     */
    private List<String> getDayList(){
        return new ArrayList<>(Arrays.asList(new String[]{"S", "M","T","W","T","F","S"  }));
    }

    /**
     * Renders the month abbreviation and year in the device locale. Returns null when currentDate
     * cannot be parsed, and that null is then posted as the title.
     */
    private String getMonthString() {
        try {
            SimpleDateFormat monthStringFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = monthFormat.parse(currentDate);
            return monthStringFormat.format(date);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Same flow as the day view's didPress, but each step is one month.
     */
    public void didPress(DayStepsDataViewModel.TapAction action) {
        String longDateString = action == DayStepsDataViewModel.TapAction.NEXT ? getNextDate() : getPreviousDate();
        if (!isValidDate(longDateString, action)) {
            return;
        }
        currentDate = longDateString;
        preProcessData();
    }

    /**
     * NEXT rejects any date after the instant from DateUtils.getStartofCurrentMonth, so stepping
     * forward stops at the current month. PREVIOUS rejects dates before the start of the
     * registration month. A missing profile, a missing registration date or a parse failure all
     * count as valid.
     */
    private Boolean isValidDate(String date, DayStepsDataViewModel.TapAction action) {
        try {
            long timestamp = dateFormat.parse(date).getTime();
            if (action == DayStepsDataViewModel.TapAction.NEXT) {
                Date nextDate = DateUtils.getStartofCurrentMonth(TimeZone.getDefault());
                if (timestamp > nextDate.getTime()) {
                    return false;
                }
            } else {
                UserProfile profile = ProfileDataManager.getInstance().getData(null);
                if (profile != null) {
                    Date registrationDate = profile.getRegistrationDate();
                    if (registrationDate == null) {
                        return true;
                    }
                    Date startOfMonth = DateUtils.getStartofMonth(registrationDate, TimeZone.getDefault());
                    if (startOfMonth.getTime() > timestamp) {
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
     * Returns currentDate unchanged when it lies after now, because compareTo then returns 1;
     * otherwise it moves one month on. A parse failure also returns currentDate.
     */
    private String getNextDate() {
        try {
            Date startDate = dateFormat.parse(currentDate);
            if (startDate.compareTo(new Date()) >= 1) {
                return currentDate;
            }
            Date nextDate = DateUtils.shiftby(startDate, Calendar.MONTH, 1, TimeZone.getDefault());
            return dateFormat.format(nextDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDate;
    }

    /**
     * One month back, with no lower bound here; isValidDate enforces the registration limit.
     */
    private String getPreviousDate() {
        try {
            Date startDate = dateFormat.parse(currentDate);
            Date nextDate = DateUtils.shiftby(startDate, Calendar.MONTH, -1, TimeZone.getDefault());
            return dateFormat.format(nextDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDate;
    }

    /**
     * As in the day view, a successful answer is not read directly; processData re-reads the cache
     * for whatever currentDate holds when the answer arrives.
     */
    private void loadFromServer() {
        StepsAPIHandler.fetchMonthSteps(currentDate).subscribe(new SingleObserver<BaseAPIResponse<MonthSummary>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable.add(d);
            }

            @Override
            public void onSuccess(BaseAPIResponse<MonthSummary> monthSummaryBaseAPIResponse) {
                showLoaderMutableLiveData.postValue(false);
                // A failed response still refreshes the screen when a cache exists; the error is
                // posted only when nothing is cached.
                if (monthSummaryBaseAPIResponse.isSuccess() || monthSummary != null) {
                    processData();
                } else {
                    errorMessageLiveData.postValue(monthSummaryBaseAPIResponse.getErrorMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                showLoaderMutableLiveData.postValue(false);
                // Unlike the day view, a network error is posted even when a cached month is on
                // screen.
                errorMessageLiveData.postValue(e.getMessage());
            }
        });
    }

    private void setCurrentDay() {
        // Formats the date from DateUtils.getStartofCurrentMonth with the shared pattern; the NEXT
        // bound in isValidDate uses the same call, so forward navigation starts at its limit.
        Date today = DateUtils.getStartofCurrentMonth(TimeZone.getDefault());
        currentDate = dateFormat.format(today);
    }
}
