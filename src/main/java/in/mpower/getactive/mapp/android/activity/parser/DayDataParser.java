/*
 * Turns daily step, calorie and distance totals into SingleDayData entries keyed by day-bucket
 * strings. getSingleDayData builds the entries for synced days. populateUnSyncedDayDataFromToday
 * fills in zero-valued entries for recent days that have none, walking back from today until it
 * meets an existing day. getEmptyDataForToday provides a zero entry for today with a fixed goal of
 * 10000 steps.
 */
package in.mpower.getactive.mapp.android.activity.parser;

import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataViewModelBuilder;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleDayData;

import io.reactivex.Observable;

import java.util.Date;
import java.util.Map;

public class DayDataParser {

    public DayDataParser() {

    }

    /**
     * Returns a new parser on each call.
     */
    public static DayDataParser getInstance()
    {
        return new DayDataParser();
    }

    /**
     * Adjusts the timestamp to GMT before building the entry, and keys the map by the adjusted
     * time's day bucket. A later entry in the same bucket therefore replaces an earlier one.
     */
    protected void populateDayDataToViewModel(long timestampe, JStepsData.Samples sample,
                                   long step, long distance, long calories, int goal,  Map<String, SingleDayData> dayData) {
        Date gmtTime = ActivityVMUtils.adjustTimeToGMT(timestampe);
        timestampe = gmtTime.getTime();
        ActivityDataViewModelBuilder builder = getSingleDayData(timestampe, step, calories, distance, sample, goal);
        SingleDayData singleDayData = new SingleDayData(builder);
        dayData.put(
                ActivityVMUtils.getBucketFromTS(timestampe, ActivityDataModel.ActivityChronoType.DAY),
                singleDayData
        );
    }


    /**
     * Fills a DAY builder with the totals. Extended per-sample steps are added only when both the
     * sample and its data are non-null, so callers may pass null for days without samples.
     */
    public ActivityDataViewModelBuilder getSingleDayData(long timeStamp, long step, long calories,
                                                         long distance, JStepsData.Samples sample, int goal) {
        ActivityDataViewModelBuilder activityDataViewModelBuilder =
                new ActivityDataViewModelBuilder(timeStamp, ActivityDataModel.ActivityChronoType.DAY, goal);
        activityDataViewModelBuilder.withSteps(step);
        activityDataViewModelBuilder.withCalories(calories);
        activityDataViewModelBuilder.withDistance(distance);
        if (sample != null && sample.getData() != null) {
            activityDataViewModelBuilder.withExtendedSteps(sample.getData());
        }
        return activityDataViewModelBuilder;
    }

    /**
     * Wraps the gap-filling in an Observable that runs it on subscription and then completes
     * without emitting any item, so a caller can schedule it and wait for completion.
     */
    protected Observable populateUnSyncedDayDataFromTodayP(final Map<String, SingleDayData> dayData, int goal) {
        return Observable.create(e -> {
            populateUnSyncedDayDataFromToday(dayData, goal);
            e.onComplete();
        });
    }

    /**
     * Example: if the newest existing key is two days before today, the loop adds zero entries for
     * today and yesterday, then stops when it reaches that key. If today already has an entry,
     * nothing is added.
     */
    protected void populateUnSyncedDayDataFromToday(Map<String, SingleDayData> dayData, int goal) {
        Date ts = ActivityVMUtils.getTodays12AMTime();
        long timeStamp= ts.getTime();
        String key = ActivityVMUtils.getBucketFromTS(timeStamp, ActivityDataModel.ActivityChronoType.DAY);
        // The loop ends only when the current key is present in dayData; each pass steps one day
        // back through getPrevKeyTimeStamp.
        while(!dayData.containsKey(key))
        {
            ActivityDataViewModelBuilder activityDataViewModelBuilder =
                    new ActivityDataViewModelBuilder(timeStamp, ActivityDataModel.ActivityChronoType.DAY, goal);
            activityDataViewModelBuilder.withSteps(0);
            activityDataViewModelBuilder.withCalories(0);
            activityDataViewModelBuilder.withDistance(0);
            SingleDayData singleDayData = new SingleDayData(activityDataViewModelBuilder);
            dayData.put(
                    ActivityVMUtils.getBucketFromTS(timeStamp, ActivityDataModel.ActivityChronoType.DAY),
                                singleDayData
                            );
            timeStamp = ActivityVMUtils.getPrevKeyTimeStamp(timeStamp, ActivityDataModel.ActivityChronoType.DAY);
            key = ActivityVMUtils.getBucketFromTS(timeStamp, ActivityDataModel.ActivityChronoType.DAY);
        }
    }

    /**
     * Uses today's 12am time and a goal of 10000, whatever the user's recommended steps.
     */
    protected SingleDayData getEmptyDataForToday()
    {
        Date todayTime = ActivityVMUtils.getTodays12AMTime();
        long todaysData= todayTime.getTime();
        ActivityDataViewModelBuilder activityDataViewModelBuilder =
                new ActivityDataViewModelBuilder(todaysData, ActivityDataModel.ActivityChronoType.DAY, 10000);
        activityDataViewModelBuilder.withSteps(0);
        activityDataViewModelBuilder.withCalories(0);
        activityDataViewModelBuilder.withDistance(0);
        return new SingleDayData(activityDataViewModelBuilder);

    }

}
