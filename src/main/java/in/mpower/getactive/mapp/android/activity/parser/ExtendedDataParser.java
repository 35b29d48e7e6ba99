/*
 * Builds the day, month and year view data for the activity screens from one ActivityData and
 * delivers it as BundledObject emissions. parseActivityData first emits a bundle holding only
 * today's day entry. It then walks every timestamp of the steps series, filling day entries
 * directly and collecting per-month and per-year lists that MonthDataParser and YearDataParser
 * turn into SingleMonthData and SingleYearData. The day gap-filling, month build and year build
 * run as three Observables subscribed on the io scheduler, with completion delivered on the main
 * thread. A CountDownLatch of three makes segregateAndPopulateData block until all three complete.
 * If any map stays empty, zero entries for today and the current month are added before the full
 * bundle is emitted.
 */
package in.mpower.getactive.mapp.android.activity.parser;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.BundledObject;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleDayData;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleMonthData;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleYearData;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ExtendedDataParser {

    private static final String TAG = "ExtendedDataParser";
    private YearDataParser yearDataParser;
    private MonthDataParser monthDataParser;
    private DayDataParser dayDataParser;

    public ExtendedDataParser() {
        yearDataParser = YearDataParser.getInstance();
        monthDataParser = MonthDataParser.getInstance();
        dayDataParser = DayDataParser.getInstance();
    }

    /**
     * Returns a new parser, with new sub-parsers, on each call.
     */
    public static ExtendedDataParser getInstance() {
        return new ExtendedDataParser();
    }


    /**
     * Emits a BundledObject twice: first a separate copy with only today's entry, so the UI can
     * draw at once, then the full one after all maps are filled. The first copy's maps do not
     * change after it is emitted.
     */
    public Observable<BundledObject> parseActivityData(ActivityData activityData) {
        // Runs on subscription, so all of the work, including the latch wait inside
        // segregateAndPopulateData, happens on the thread that subscribes.
        return Observable.create(e -> {
            //calculate for year data
            Map<String, SingleYearData> yearDataMap = new HashMap<>();

            //calculate for month data
            Map<String, SingleMonthData> monthDataMap = new HashMap<>();

            //calculate for day data
            Map<String, SingleDayData> dayDataMap = new HashMap<>();

            // bundledObject holds the live maps that the later steps fill, and it is emitted only
            // at the end.
            BundledObject bundledObject = new BundledObject();
            bundledObject.setDayDataMap(dayDataMap);
            bundledObject.setYearDataMap(yearDataMap);
            bundledObject.setMonthDataMap(monthDataMap);



            SingleDayData singleDayData = parseTodaysData(activityData);
            // Today's entry is keyed by the DAY bucket of today's 12am time; the full pass
            // replaces it if it writes the same key.
            dayDataMap.put(ActivityVMUtils.getBucketFromTS(ActivityVMUtils.getTodays12AMTime().getTime(), ActivityDataModel.ActivityChronoType.DAY),singleDayData);
            BundledObject firstBundle = new BundledObject();
            // Copying the maps gives the first bundle its own snapshot, so entries the full pass
            // adds later do not show up in it.
            firstBundle.setDayDataMap(new HashMap<>(dayDataMap));
            firstBundle.setYearDataMap(new HashMap<>(yearDataMap));
            firstBundle.setMonthDataMap(new HashMap<>(monthDataMap));
            e.onNext(firstBundle);

            segregateAndPopulateData(activityData, yearDataMap, monthDataMap, dayDataMap);

            // Any single empty map triggers the fallback, which adds today's day entry and the
            // current month entry.
            if (dayDataMap.size() == 0 || monthDataMap.size() == 0 || yearDataMap.size() == 0) {
                populateEmptyDataForNewUser(yearDataMap, monthDataMap, dayDataMap);
            }


            e.onNext(bundledObject);
            e.onComplete();
        });

    }

    /**
     * Builds today's SingleDayData from the totals at today's 12am key. With no extended steps map
     * at all, it falls back to the zero entry with a goal of 10000. If the map exists but has no
     * entry for today, ts is null and the entry is built without extended steps.
     */
    public SingleDayData parseTodaysData(ActivityData activityData) {
        Map<Long, JStepsData.Samples> stepsExTS = ActivityVMUtils.getExtendedSteps(activityData);
        SingleDayData todaysData;
        if(stepsExTS==null) {
            todaysData = dayDataParser.getEmptyDataForToday();

        } else{

            long todaysTime = ActivityVMUtils.getTodays12AMTime().getTime();
            JStepsData.Samples ts = stepsExTS.get(todaysTime);
            int goal = activityData.getRecommendedSteps();
            long calorieValue = ActivityVMUtils.getTotalCalories(activityData, todaysTime);
            long distanceValue = ActivityVMUtils.getTotalDistance(activityData, todaysTime);
            long stepValue = ActivityVMUtils.getTotalSteps(activityData, todaysTime);

            todaysData = new SingleDayData(
                    dayDataParser.getSingleDayData(todaysTime, stepValue, calorieValue, distanceValue, ts, goal)
            );


        }
       return todaysData;

    }


    /**
     * Walks each timestamp of the steps series once, building day entries directly and collecting
     * month and year lists, then hands those lists to the month and year parsers. A null steps
     * series returns at once and leaves all three maps untouched.
     */
    public void segregateAndPopulateData(ActivityData activityData, Map<String, SingleYearData> yearData,
                                          Map<String, SingleMonthData> monthData,
                                          Map<String, SingleDayData> dayData) {

        // May be null; each timestamp then gets a null sample.
        Map<Long, JStepsData.Samples> stepExTS = ActivityVMUtils.getExtendedSteps(activityData);
        Map<Long, int[]> stepsTS = ActivityVMUtils.getSteps(activityData);
        if (stepsTS == null) {
            return;
        }
        Set<Long> tsList = stepsTS.keySet();
        Iterator<Long> iterator = tsList.iterator();

        //year structures

        Map<String, List<Integer[]>> yearCalorieInstance = new HashMap<>();
        // Year-level scratch collections, filled in the loop by segregateYearWiseData and read
        // afterwards by populateYearDataToViewModelP; they exist only for this call.
        Map<String, List<Long>> yearCaloriesMap = new HashMap<>();
        Map<String, List<Long>> yearStepsMap = new HashMap<>();
        Map<String, List<Long>> yearDistanceMap = new HashMap<>();
        Map<String, Map<String, List<Long>>> yearWiseMonthSteps = new HashMap<>();
        Map<String, Integer> yearWiseMonthToGoalReached = new HashMap<>();

        //month structures
        Map<String, List<Integer[]>> monthCalorieInstance = new HashMap<>();
        // Month-level scratch collections, filled in the loop by segregateMonthWiseData and read
        // afterwards by populateMonthDataToViewModelP.
        Map<String, List<Long>> monthCaloriesMap = new HashMap<>();
        Map<String, List<Long>> monthStepsMap = new HashMap<>();
        Map<String, List<Long>> monthDistanceMap = new HashMap<>();
        Map<String, List<SingleMonthData.CalenderObject>> monthlyCalender = new HashMap<>();

        // The recommended step count is the goal for all day, month and year data built below.
        int goal = activityData.getRecommendedSteps();

        while (iterator.hasNext()) {
            Long aLong = iterator.next();
            JStepsData.Samples ts = stepExTS==null?null:stepExTS.get(aLong);

            long calorieValue = ActivityVMUtils.getTotalCalories(activityData, aLong);
            long distanceValue = ActivityVMUtils.getTotalDistance(activityData, aLong);
            long stepValue = ActivityVMUtils.getTotalSteps(activityData, aLong);

            // The arguments follow that method's parameter order: step, then distance, then
            // calories.
            dayDataParser.populateDayDataToViewModel(aLong, ts, stepValue, distanceValue, calorieValue, goal, dayData);

            monthDataParser.segregateMonthWiseData(activityData, monthCalorieInstance, monthStepsMap, monthCaloriesMap, monthDistanceMap,
                    goal, monthlyCalender, aLong, ts);

            yearDataParser.segregateYearWiseData(activityData, yearCalorieInstance, yearStepsMap, yearCaloriesMap,
                    yearDistanceMap, yearWiseMonthSteps, yearWiseMonthToGoalReached, aLong, ts);
        }
        // One count for each background task: the day gap-filling, the month build and the year
        // build.
        int LATCH_COUNT = 3;

        CountDownLatch latch = new CountDownLatch(LATCH_COUNT);
        // Each helper subscribes at once, so the three tasks can run concurrently on io threads
        // while this thread waits.
        checkIfPopulateOneDayDataDone(dayData, latch, goal);
        checkIfPopulateMonthDataDone(monthCalorieInstance, monthStepsMap, monthCaloriesMap, monthDistanceMap,
                monthlyCalender, goal, monthData, latch);
        checkIfPopulateYearDataDone(yearCalorieInstance, yearStepsMap, yearCaloriesMap,
                yearDistanceMap, yearWiseMonthSteps, yearWiseMonthToGoalReached, goal, yearData, latch);
        try {
            // Blocks until all three tasks report completion on the main thread; an interrupt is
            // logged and the method returns without waiting any longer.
            latch.await();
        } catch (InterruptedException e) {
            GALogger.error(TAG, "segregateAndPopulateData:InterruptedException");
        }


    }



    /**
     * Puts a zero entry for today under its DAY bucket and an empty current-month entry under its
     * MONTH key, replacing any entries already stored under those keys.
     */
    public void populateEmptyDataForNewUser( Map<String, SingleYearData> yearData, Map<String, SingleMonthData> monthData,
                                             Map<String, SingleDayData> dayDataMap ) {

       SingleDayData day = dayDataParser.getEmptyDataForToday();
       long ts = ActivityVMUtils.getTodays12AMTime().getTime();
        dayDataMap.put(ActivityVMUtils.getBucketFromTS(ts, ActivityDataModel.ActivityChronoType.DAY), day);

        SingleMonthData monthData1 = monthDataParser.getEmptyDataForCurrentMonth();
        monthData.put(ActivityVMUtils.getKeyString(ts, ActivityDataModel.ActivityChronoType.MONTH), monthData1);
    }

    /**
     * Runs the zero-entry back-fill for days with no data and counts the latch down when it
     * completes.
     */
    private void checkIfPopulateOneDayDataDone(final Map<String, SingleDayData> dayData, final CountDownLatch latch,
                                                int goal) {
        countDownOnObserve(dayDataParser.populateUnSyncedDayDataFromTodayP(dayData, goal), latch);
    }

    /**
     * Starts the month build from the collected lists into monthData and counts the latch down
     * when it completes.
     */
    private void checkIfPopulateMonthDataDone(Map<String, List<Integer[]>> monthCalorieInstance, Map<String, List<Long>> monthStepsMap,
                                              Map<String, List<Long>> monthCaloriesMap, Map<String, List<Long>> monthDistanceMap,
                                              Map<String, List<SingleMonthData.CalenderObject>> monthlyCalender,
                                              int goal, Map<String, SingleMonthData> monthData, final CountDownLatch latch) {
        countDownOnObserve(monthDataParser.populateMonthDataToViewModelP(
                monthCalorieInstance, monthStepsMap, monthCaloriesMap, monthDistanceMap, monthlyCalender, goal, monthData
        ), latch);

    }

    /**
     * Starts the year build from the collected lists into yearData and counts the latch down when
     * it completes.
     */
    private void checkIfPopulateYearDataDone( Map<String, List<Integer[]>> yearCalorieInstance,
                                              Map<String, List<Long>> yearStepsMap, Map<String, List<Long>> yearCaloriesMap,
                                              Map<String, List<Long>> yearDistanceMap, Map<String, Map<String, List<Long>>> yearWiseMonthSteps,
                                              Map<String, Integer> yearWiseMonthToGoalReached, int goal,
                                              Map<String, SingleYearData> yearData, final CountDownLatch latch) {
        countDownOnObserve(yearDataParser.populateYearDataToViewModelP(
                yearCalorieInstance, yearStepsMap, yearCaloriesMap, yearDistanceMap, yearWiseMonthSteps, yearWiseMonthToGoalReached, goal, yearData
        ), latch);
    }

    /**
     * Subscribes on the io scheduler and observes on the main thread. Items are ignored, and the
     * latch counts down only in onComplete.
     */
    private void countDownOnObserve(Observable observable, final CountDownLatch latch) {
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        latch.countDown();
                    }
                });

    }


}
