/*
 * Backs a yearly steps screen that holds one selected date, starting from the first day of the
 * current year, and turns the stored YearSummary for it into title, totals, monthly calendar and
 * line-chart LiveData. loadData sets that starting date. didPress shifts the date through
 * DateUtils.shiftby and checks it against the current year and the user's registration year. Each
 * load posts stored data first and calls StepsAPIHandler.fetchYearSteps only when nothing is
 * stored, showing a loader meanwhile. Pending requests are disposed in onCleared.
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
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.MonthlyUserGoalSummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.UserGoalSummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.YearSummary;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class YearStepsDataViewModel extends AndroidViewModel {

    /**
     * Shared by all instances and reused for both parsing and formatting; getDateFor resets its
     * time zone to the device default before use.
     */
    private static SimpleDateFormat dateFormat = new  SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Current selection as a yyyy-MM-dd string; null until loadData runs, and every parse below
     * depends on it being set.
     */
    private String currentDate;
    /**
     * Last summary read by processData; null means nothing is stored for currentDate, which
     * decides whether the loader shows, whether a fetch runs and whether errors are posted.
     */
    private YearSummary yearSummary;
    private CompositeDisposable disposable;

    /**
     * One list instance reused across years: updateCalendar clears and refills it, so the list
     * posted to calendarMutableLiveData and the one returned by getMonthlyUserGoalSummaries are
     * the same object.
     */
    private List<MonthlyUserGoalSummary> monthlyUserGoalSummaries;


    MutableLiveData<String> errorMessageLiveData;
    MutableLiveData<String> dateTitleLiveData;
    MutableLiveData<String> totalStepsMutableLiveData;
    MutableLiveData<String> totalCaloriesMutableLiveData;
    MutableLiveData<String> totalDistanceMutableLiveData;
    private MutableLiveData<List<MonthlyUserGoalSummary>> calendarMutableLiveData;
    private MutableLiveData<GraphData> lineDataMutableLiveData;
    MutableLiveData<Boolean> showLoaderMutableLiveData;

    /**
     * Kept between loads so processBarGraphData can update the existing data set in place instead
     * of building a new chart object.
     */
    GraphData graphData;

    public YearStepsDataViewModel(@NonNull Application application) {
        super(application);
        this.disposable = new CompositeDisposable();
        this.monthlyUserGoalSummaries = new ArrayList<>();

        this.errorMessageLiveData = new MutableLiveData<>();
        this.dateTitleLiveData = new MutableLiveData<>();
        this.totalStepsMutableLiveData = new MutableLiveData<>();
        this.totalCaloriesMutableLiveData = new MutableLiveData<>();
        this.totalDistanceMutableLiveData = new MutableLiveData<>();
        this.calendarMutableLiveData = new MutableLiveData<>();
        this.lineDataMutableLiveData = new MutableLiveData<>();
        this.showLoaderMutableLiveData = new MutableLiveData<>();
    }

    public YearSummary getYearSummary() {
        return yearSummary;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public CompositeDisposable getDisposable() {
        return disposable;
    }

    public GraphData getGraphData() {
        return graphData;
    }

    public List<MonthlyUserGoalSummary> getMonthlyUserGoalSummaries() {
        return monthlyUserGoalSummaries;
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

    public MutableLiveData<List<MonthlyUserGoalSummary>> getCalendarMutableLiveData() {
        return calendarMutableLiveData;
    }

    public MutableLiveData<GraphData> getLineDataMutableLiveData() {
        return lineDataMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowLoaderMutableLiveData() {
        return showLoaderMutableLiveData;
    }

    /**
     * currentDate must be set before preProcessData, since every read and fetch is keyed by it.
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

    /**
     * The loader shows only when no stored summary exists, and the fetch runs only in that same
     * case, so a stored year is displayed without a network call.
     */
    private void preProcessData() {
        processData();
        showLoaderMutableLiveData.postValue(yearSummary == null);
        if (isRefreshRequired()){
            loadFromServer();
        }
    }

    /**
     * index is one-based: index 1 shifts by zero and returns currentDate itself, and index 3
     * shifts by two, using the second argument passed to DateUtils.shiftby. Returns null if
     * currentDate cannot be parsed.
     */
    public String getDateFor(int index){
        dateFormat.setTimeZone(TimeZone.getDefault());
        try {
            Date dayDate = dateFormat.parse(currentDate);
            Date shiftedDate = DateUtils.shiftby(dayDate, 2, index - 1);
            return dateFormat.format(shiftedDate);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isRefreshRequired() {
        if (yearSummary == null){
            return true;
        }
        return false;
    }

    /**
     * Reads the store again for currentDate each time, so it serves both the first display and the
     * update after a fetch; when nothing is stored, every LiveData keeps its previous value.
     */
    private void processData() {
        yearSummary = YearSummary.get(currentDate);
        if (yearSummary == null){
            return;
        }
        dateTitleLiveData.postValue(getYearString());
        totalStepsMutableLiveData.postValue(FormatterUtil.formatNumber(yearSummary.getTotal().getSteps()));
        totalCaloriesMutableLiveData.postValue(FormatterUtil.formatNumber(yearSummary.getTotal().getCalories()) + " Cal");
        String distance = UnitSystemUtils.distanceToString(yearSummary.getTotal().getDistance());
        totalDistanceMutableLiveData.postValue(distance + " "  + UnitSystemUtils.getDistanceUnit());
        updateCalendar();
        processBarGraphData();
    }

    /**
     * Each goal summary becomes one chart point whose x is its one-based index minus one, so index
     * 1 lands at x 0; its colour string is parsed with Color.parseColor.
     */
    private void processBarGraphData(){
        List<UserGoalSummary> userGoalSummaries = yearSummary.getExtGoalSummary();

        List<Entry> yAxisValues = new ArrayList<>();
        List<Integer> colorList = new ArrayList<>();

        for (UserGoalSummary userGoalSummary : userGoalSummaries){
            yAxisValues.add(new Entry(userGoalSummary.getIndex() - 1, userGoalSummary.getValue()));
            colorList.add(Color.parseColor(userGoalSummary.getColor()));
        }

        // The boxed colour list is copied into a primitive array, which GraphData holds alongside
        // the list set on the data set.
        int[] colorsArr = new int[colorList.size()] ;
        Integer[] colorsInt=     colorList.toArray( new Integer[colorList.size()]);

        for (int i = 0; i < colorList.size(); i++)
            colorsArr[i] = colorsInt[i];

        // When a chart already exists, its first data set is updated in place and the same
        // GraphData object is posted again; otherwise a new single data set without icons or value
        // labels is built and stored.
        if (graphData != null && graphData.getLineData().getDataSetCount() > 0) {
            LineDataSet lineDataSet = (LineDataSet) graphData.getLineData().getDataSetByIndex(0);
            lineDataSet.setValues(yAxisValues);
            lineDataSet.setColors(colorList);
            graphData.colors = colorsArr;
            lineDataMutableLiveData.postValue(this.graphData);
        } else {
            LineDataSet dataSet = new LineDataSet(yAxisValues, "");
            dataSet.setColors(colorList);
            dataSet.setDrawIcons(false);
            dataSet.setDrawValues(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            LineData data = new LineData(dataSets);
            this.graphData = new GraphData(data, colorsArr);
            lineDataMutableLiveData.postValue(this.graphData);
        }

    }

    /**
     * Clearing before addAll keeps only the selected year's months in the shared list.
     */
    private void updateCalendar() {
        monthlyUserGoalSummaries.clear();
        monthlyUserGoalSummaries.addAll(yearSummary.getMonthlyGoalSummary());
        calendarMutableLiveData.postValue(monthlyUserGoalSummaries);
    }

    /**
     * The title is the four-digit year taken from currentDate; returns null if currentDate does
     * not parse.
     */
    private String getYearString(){
        SimpleDateFormat apiDateformat= new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat getDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            return apiDateformat.format(getDateFormat.parse(currentDate));
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Any action other than NEXT is handled as a move back; a rejected date leaves currentDate
     * unchanged and triggers no reload.
     */
    public void didPress(DayStepsDataViewModel.TapAction tapAction){
        String newDate = null;
        if (tapAction == DayStepsDataViewModel.TapAction.NEXT){
            newDate = getNextDate();
        } else {
            newDate = getPreviousDate();
        }
        if (!isValidDate(newDate, tapAction)){
            return;
        }

        this.currentDate = newDate;
        preProcessData();
    }

    /**
     * A NEXT move is rejected if it lands after the start of the current year, and a backward move
     * is rejected if it lands before the start of the registration year; backward moves are
     * allowed when there is no profile or no registration date.
     */
    private Boolean isValidDate(String dateString, DayStepsDataViewModel.TapAction tapAction) {
        try {
            Date date = dateFormat.parse(dateString);
            long timeStamp = date.getTime();
            // Never move past the current year, nor before the year of registration
            if (tapAction == DayStepsDataViewModel.TapAction.NEXT) {
                Date todayDate = new Date();
                if (timeStamp > DateUtils.getStartofYear(todayDate, TimeZone.getDefault()).getTime()) {
                    return false;
                }
            } else {
                UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
                if (userProfile != null) {
                    Date joinDate = userProfile.getRegistrationDate();
                    if (joinDate == null) {
                        return true;
                    }
                    if (DateUtils.getStartofYear(joinDate, TimeZone.getDefault()).getTime() > timeStamp) {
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
     * Shifts currentDate with DateUtils.shiftby using arguments 1 and 1 in the default time zone;
     * on a parse failure currentDate comes back unchanged and is then checked by isValidDate like
     * any other date.
     */
    private String getNextDate() {
        try {
            Date currentDay = dateFormat.parse(currentDate);
            if (currentDay.compareTo(new Date()) > 1){
                return currentDate;
            }
            Date nextDay = DateUtils.shiftby(currentDay, 1, 1, TimeZone.getDefault());
            return   dateFormat.format(nextDay);
        }catch (ParseException e){
            e.printStackTrace();
            return currentDate;
        }
    }


    /**
     * Same shift as getNextDate with an amount of -1; an unparsable currentDate is returned as is.
     */
    private String getPreviousDate() {
        try {
            Date currentDay = dateFormat.parse(currentDate);
            Date prevDate = DateUtils.shiftby(currentDay, 1, -1, TimeZone.getDefault());
            return   dateFormat.format(prevDate);
        }catch (ParseException e){
            e.printStackTrace();
            return currentDate;
        }
    }

    private void loadFromServer() {
        StepsAPIHandler.fetchYearSteps(currentDate)
                .subscribe(new SingleObserver<BaseAPIResponse<YearSummary>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<YearSummary> response) {
                        // The loader is hidden on both outcomes; an error message is posted only
                        // when the response failed and nothing is stored, and otherwise
                        // processData reads the store again rather than using the response body.
                        YearStepsDataViewModel.this.showLoaderMutableLiveData.postValue(false);
                        if (!response.isSuccess() && yearSummary == null){
                            errorMessageLiveData.postValue(response.getErrorMessage());
                            return;
                        }
                        processData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error is shown as a message only when there is no stored year
                        // to keep on screen.
                        YearStepsDataViewModel.this.showLoaderMutableLiveData.postValue(false);
                        if (yearSummary == null){
                            errorMessageLiveData.postValue(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Uses the start of the current year in the default time zone, so the first view covers the
     * whole current year.
     */
    private void setCurrentDay(){
        Date yearDate = DateUtils.getStartofYear(new Date(), TimeZone.getDefault());
        currentDate = dateFormat.format(yearDate);
    }
}
