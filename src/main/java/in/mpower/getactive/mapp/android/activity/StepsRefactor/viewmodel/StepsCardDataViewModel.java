/*
 * Exposes today's step totals as LiveData strings and goal objects for a steps card. loadData
 * first posts whatever DaySummary.get returns for the current local date, then asks
 * StepsAPIHandler for the same day. When that response succeeds, it reads DaySummary again and
 * posts the values again, so observers can receive two rounds of values. The network subscription
 * is added to a CompositeDisposable that getDisposable hands to the owner.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.StepsRefactor.StepsAPIHandler;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.ChronoSummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.DaySummary;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.UserGoalStatus;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.UserGoalSummary;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StepsCardDataViewModel extends AndroidViewModel {

    /**
     * Shared by every instance; getCurrentDay sets its time zone before each use, so formatting
     * follows the default zone in effect at the time of the call.
     */
    private static SimpleDateFormat dateFormat = new  SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private MutableLiveData<String> totalStepsMutableLiveData;
    private MutableLiveData<String> totalCaloriesMutableLiveData;
    private MutableLiveData<String> totalDistanceMutableLiveData;
    private MutableLiveData<String> percentageStringMutableLiveData;
    private MutableLiveData<UserGoalSummary> pieChartMutableLveData;
    private MutableLiveData<UserGoalStatus> userGoalStatusMutableLiveData;

    /**
     * Holds the subscription made in loadFromServer; getDisposable exposes it so the owner can
     * dispose of it.
     */
    private CompositeDisposable disposable;

    public StepsCardDataViewModel(@NonNull Application application) {
        super(application);
        this.totalStepsMutableLiveData = new MutableLiveData<>();
        this.totalCaloriesMutableLiveData = new MutableLiveData<>();
        this.totalDistanceMutableLiveData = new MutableLiveData<>();
        this.percentageStringMutableLiveData = new MutableLiveData<>();
        this.pieChartMutableLveData = new MutableLiveData<>();
        this.userGoalStatusMutableLiveData = new MutableLiveData<>();
        disposable = new CompositeDisposable();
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

    public MutableLiveData<String> getPercentageStringMutableLiveData() {
        return percentageStringMutableLiveData;
    }

    public MutableLiveData<UserGoalSummary> getPieChartMutableLveData() {
        return pieChartMutableLveData;
    }

    public MutableLiveData<UserGoalStatus> getUserGoalStatusMutableLiveData() {
        return userGoalStatusMutableLiveData;
    }

    public CompositeDisposable getDisposable() {
        return disposable;
    }

    /**
     * Stored values are posted before the network call so observers see them at once; the fetch
     * always follows because isRefreshRequired returns true.
     */
    public void loadData(){
        processData();
        if (isRefreshRequired()){
            loadFromServer();
        }
    }

    private boolean isRefreshRequired(){
        return true;
    }

    /**
     * Returns without posting when no summary is stored for today, leaving every LiveData at its
     * previous value; postValue lets this run from any thread, including the network callback.
     */
    private void processData() {
        DaySummary daySummary = DaySummary.get(getCurrentDay());
        if (daySummary == null){
            return;
        }

        this.totalStepsMutableLiveData.postValue(FormatterUtil.formatNumber(daySummary.getTotal().getSteps()));
        this.totalCaloriesMutableLiveData.postValue(FormatterUtil.formatNumber(daySummary.getTotal().getCalories()) + " Cal");
        // The distance text comes from UnitSystemUtils and the unit label is appended after a
        // space, so the shown unit follows the current unit setting.
        String distance = UnitSystemUtils.distanceToString(daySummary.getTotal().getDistance());
        this.totalDistanceMutableLiveData.postValue(distance + " "  + UnitSystemUtils.getDistanceUnit());
        // The achieved fraction is scaled and truncated, not rounded: an achieved of 0.756 gives
        // 75.6, cast to 75, posted as "75%".
        int percentage = (int) (daySummary.getDailyGoalSummary().getAchieved() * 100);
        this.pieChartMutableLveData.postValue(daySummary.getDailyGoalSummary());
        this.percentageStringMutableLiveData.postValue(String.valueOf(percentage) + "%");
        this.userGoalStatusMutableLiveData.postValue(daySummary.getDailyGoalSummary().getStatus());
    }

    private void loadFromServer() {
        StepsAPIHandler.fetchOverallSteps(getCurrentDay())
                .subscribe(new SingleObserver<BaseAPIResponse<ChronoSummary>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<ChronoSummary> response) {
                        // The response body is not read; a successful response leads processData
                        // to read the stored summary again, and a failed one leaves the earlier
                        // values in place.
                        if (!response.isSuccess()){
                            return;
                        }
                        processData();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Formats the current instant as yyyy-MM-dd in the device's default time zone; the same string
     * keys both DaySummary.get and the fetch.
     */
    private String getCurrentDay() {
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date());
    }
}
