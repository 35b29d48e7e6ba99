/*
 * Groups activity totals per timestamp into month buckets and turns them into month view models,
 * each with a calendar grid. The caller calls segregateMonthWiseData once per timestamp. Each call
 * appends steps, calories, distance and optional sample arrays to per-month lists, and marks that
 * day's cell in the month's grid. The caller owns these maps and must pass the same ones to
 * populateMonthDataToViewModel, directly or through its Observable wrapper. That method builds one
 * SingleMonthData per month key in the steps map, then adds zero-valued models with all-gray grids
 * for months walked back from today that have no entry.
 */
package in.mpower.getactive.mapp.android.activity.parser;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataViewModelBuilder;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.ColorType;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleMonthData;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonthDataParser {

    /**
     * Returns a new instance on every call; the class keeps no fields, so all state lives in the
     * maps that callers pass in.
     */
    public static MonthDataParser getInstance() {
        return new MonthDataParser();
    }

    /**
     * Files one timestamp's totals under its month key, which comes from the GMT-adjusted time.
     * Values are appended, not replaced, so two calls for the same timestamp add its values twice.
     * The extended-steps list is created only together with a new steps list, so extendedStepsMap
     * must share stepsMap's keys or the later get(key) returns null.
     */
    protected void segregateMonthWiseData(ActivityData activityData, Map<String, List<Integer[]>> extendedStepsMap, Map<String, List<Long>> stepsMap, Map<String, List<Long>> calMap, Map<String, List<Long>> distMap, int goal, Map<String, List<SingleMonthData.CalenderObject>> calenderObjectListMap, Long liveTimestamp, JStepsData.Samples samples) {
        long time = ActivityVMUtils.adjustTimeToGMT(liveTimestamp).getTime();
        String key = ActivityVMUtils.getBucketFromTS(time, ActivityDataModel.ActivityChronoType.MONTH);
        long cal = ActivityVMUtils.getTotalCalories(activityData, liveTimestamp);
        long dist = ActivityVMUtils.getTotalDistance(activityData,liveTimestamp);
        long steps = ActivityVMUtils.getTotalSteps(activityData,liveTimestamp);
        if (!stepsMap.containsKey(key)) {
            extendedStepsMap.put(key, new ArrayList<Integer[]>());
            stepsMap.put(key, new ArrayList<Long>());
        }
        stepsMap.get(key).add(steps);


        // Samples are optional; without them the month's extended list just has fewer entries than
        // its steps list.
        if (samples != null && samples.getData() != null) {
            extendedStepsMap.get(key).add(samples.getData());
        }

        if (!calMap.containsKey(key)) {
            calMap.put(key, new ArrayList<Long>());
        }
        calMap.get(key).add(cal);

        if (!distMap.containsKey(key)) {
            distMap.put(key, new ArrayList<Long>());
        }
        distMap.get(key).add(dist);

        // Passes the adjusted time so the grid cell falls in the same month as the key computed
        // above.
        constructCalenderObject(time, key, steps, goal, calenderObjectListMap);

    }

    /**
     * Defers the work until subscription and runs it on the subscribing thread. It emits no items,
     * only completion; an exception thrown by the work reaches subscribers through onError, as
     * Observable.create does.
     */
    protected Observable populateMonthDataToViewModelP(final Map<String, List<Integer[]>> extendedStepsMap,final  Map<String, List<Long>> stepsMap,final  Map<String, List<Long>> calMap,final  Map<String, List<Long>> distMap, final Map<String, List<SingleMonthData.CalenderObject>> calenderObjectListMap, final int goal, final Map<String, SingleMonthData> monthDataViewModelMap) {
        return Observable.create(emitter -> {
                populateMonthDataToViewModel(extendedStepsMap, stepsMap, calMap, distMap, calenderObjectListMap, goal, monthDataViewModelMap);
                emitter.onComplete();
            });
    }

    protected void populateMonthDataToViewModel(Map<String, List<Integer[]>> extendedStepsMap, Map<String, List<Long>> stepsMap, Map<String, List<Long>> calMap, Map<String, List<Long>> distMap, Map<String, List<SingleMonthData.CalenderObject>> calenderObjectListMap, int goal, Map<String, SingleMonthData> monthDataViewModelMap) {
        // Only months present in stepsMap are built. The calorie, distance and extended lists for
        // a key are fetched without checks, which holds when segregateMonthWiseData filled all of
        // them. Each key is parsed back to a timestamp so the builder starts at that month.
        for (String key : stepsMap.keySet()) {
            long time = ActivityVMUtils.parseStringToDate(key, ActivityDataModel.ActivityChronoType.MONTH).getTime();
            ActivityDataViewModelBuilder activityDataViewModelBuilder = new ActivityDataViewModelBuilder(time, ActivityDataModel.ActivityChronoType.MONTH, goal);
            activityDataViewModelBuilder.withStepsDistanceAndCalories(stepsMap.get(key), distMap.get(key), calMap.get(key));
            activityDataViewModelBuilder.withExtendedStepsMap(extendedStepsMap.get(key));
            monthDataViewModelMap.put(key, new SingleMonthData(activityDataViewModelBuilder, calenderObjectListMap.get(key)));
        }
        // Runs after the loop, so months already built from data are not replaced.
        populateUnSyncedMonthDataFromToday(monthDataViewModelMap, calenderObjectListMap, goal);
    }


    /*Month View Code */
    private void constructCalenderObject(long timeStamp, String key, long steps, int goal, Map<String, List<SingleMonthData.CalenderObject>> calenderObjectListMap) {
        // dayOne is used as 1-based: a month starting in the first weekday column has dayOne 1 and
        // no leading blank cells. The grid is created only if the month has none yet.
        int dayOne = ActivityVMUtils.startDayOfTheMonthInWeek(timeStamp);
        setEmptyCalenderObject(key, dayOne, ActivityVMUtils.numOfDaysInMonth(timeStamp),calenderObjectListMap);
        int dayOfMonth = ActivityVMUtils.dayOfMonth(timeStamp);
        ColorType activityLevelForDay = ActivityVMUtils.getActivityLevelForDay(steps,goal);

        String dayKey = ActivityVMUtils.getBucketFromTS(timeStamp, ActivityDataModel.ActivityChronoType.DAY);
        SingleMonthData.CalenderObject calenderObject = new SingleMonthData.CalenderObject(activityLevelForDay,dayOfMonth, dayKey);
        // The cell index is the number of blank cells plus the zero-based day; for dayOne 3 and
        // day 10 this is 2 + 9 = 11. A later timestamp on the same day overwrites the cell.
        calenderObjectListMap.get(key).set((dayOne - 1) + (dayOfMonth -1),calenderObject);
    }

    private void setEmptyCalenderObject(String key, int dayOne, int days, Map<String, List<SingleMonthData.CalenderObject>> calenderObjectListMap) {
        // Leaves an existing grid untouched, so cells already set for days with data survive later
        // calls.
        if (!calenderObjectListMap.containsKey(key)) {
            int maxArrGreaterLimit = 35 ;
            // Five rows of seven cells unless days + dayOne exceeds 35; for 30 days with dayOne 6,
            // 36 > 35 gives six rows, or 42 cells.
            if (days + dayOne > maxArrGreaterLimit) {
                maxArrGreaterLimit = 42;
            }
            calenderObjectListMap.put(key, new ArrayList<>(maxArrGreaterLimit));
            for (int i = 0; i < maxArrGreaterLimit; i++) {
                // Cells before the first day or past the last get day number -1; the rest are
                // numbered from 1, e.g. with dayOne 3, index 2 gives 3 - 2 = 1. Every cell starts
                // gray with no day key.
                SingleMonthData.CalenderObject calenderObject = new SingleMonthData.CalenderObject(ColorType.GRAY, (i < (dayOne - 1) || i >= days + (dayOne - 1)) ? -1 : (i + 1) - (dayOne - 1), null);
                calenderObjectListMap.get(key).add(calenderObject);
            }
        }
    }


    protected void populateUnSyncedMonthDataFromToday(Map<String, SingleMonthData> monthDataViewModelMap, Map<String, List<SingleMonthData.CalenderObject>> calenderObjectListMap, int goal) {
        // Each pass builds a zero-valued model for the month of the current time, then steps back
        // one day. The loop exits as soon as the month key of the stepped time is already in the
        // map.
        long todays12AMTime = ActivityVMUtils.getTodays12AMTime().getTime();
        String keyString = ActivityVMUtils.getKeyString(todays12AMTime, ActivityDataModel.ActivityChronoType.MONTH);
        while (!monthDataViewModelMap.containsKey(keyString)) {
            ActivityDataViewModelBuilder activityDataViewModelBuilder = new ActivityDataViewModelBuilder(todays12AMTime, ActivityDataModel.ActivityChronoType.MONTH, goal);

            activityDataViewModelBuilder.withSteps(0L);
            activityDataViewModelBuilder.withCalories(0L);
            activityDataViewModelBuilder.withDistance(0L);

            String keyString1 = ActivityVMUtils.getBucketFromTS(todays12AMTime, ActivityDataModel.ActivityChronoType.MONTH);
            // Reuses a grid already present for this month; otherwise it creates an all-gray one.
            createEmptyCalenderObject(todays12AMTime, keyString1,calenderObjectListMap);
            monthDataViewModelMap.put(keyString1, new SingleMonthData(activityDataViewModelBuilder, calenderObjectListMap.get(keyString1)));
            todays12AMTime = ActivityVMUtils.getPrevKeyTimeStamp(todays12AMTime, ActivityDataModel.ActivityChronoType.DAY);
            keyString = ActivityVMUtils.getKeyString(todays12AMTime, ActivityDataModel.ActivityChronoType.MONTH);
        }
    }

    /**
     * Builds a zero-valued model for today's month with a fixed goal of 10000, using a throwaway
     * map so no caller state is touched.
     */
    protected SingleMonthData getEmptyDataForCurrentMonth() {
        long time        = ActivityVMUtils.getTodays12AMTime().getTime();
        Map<String, List<SingleMonthData.CalenderObject>> testCalenderObjectListMap = new HashMap<>();
        ActivityDataViewModelBuilder activityDataViewModelBuilder = new ActivityDataViewModelBuilder(time, ActivityDataModel.ActivityChronoType.MONTH, 10000);
        activityDataViewModelBuilder.withSteps(0L);
        activityDataViewModelBuilder.withCalories(0L);
        activityDataViewModelBuilder.withDistance(0L);
        String keyString = ActivityVMUtils.getBucketFromTS(time, ActivityDataModel.ActivityChronoType.MONTH);
        createEmptyCalenderObject(time, keyString, testCalenderObjectListMap);
        return new SingleMonthData(activityDataViewModelBuilder, testCalenderObjectListMap.get(keyString));
    }

    private void createEmptyCalenderObject(long todays12AMTime, String keyString1, Map<String, List<SingleMonthData.CalenderObject>> calenderObjectListMap) {
        setEmptyCalenderObject(keyString1, ActivityVMUtils.startDayOfTheMonthInWeek(todays12AMTime), ActivityVMUtils.numOfDaysInMonth(todays12AMTime),calenderObjectListMap);
    }
}
