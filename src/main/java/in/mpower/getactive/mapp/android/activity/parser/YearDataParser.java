/*
 * Groups per-day activity totals into year buckets, then turns each bucket into a year view model
 * with a month-by-month doughnut of goal attainment. Callers pass the same caller-owned maps to
 * segregateYearWiseData once per day sample, and it appends to them in place. The caller then
 * hands those maps to populateYearDataToViewModel, directly or through the Observable wrapper,
 * which reads them and fills yearViewModelMap. Month doughnuts start as all-gray placeholders for
 * twelve months, and months that received samples overwrite them.
 */
package in.mpower.getactive.mapp.android.activity.parser;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataModel;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityDataViewModelBuilder;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityVMUtils;
import in.mpower.getactive.mapp.android.activity.viewModel.ColorType;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleYearData;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YearDataParser {


    /**
     * Returns a fresh instance on every call; the class has no fields, so instances share no
     * state.
     */
    public static YearDataParser getInstance() {
        return new YearDataParser();
    }

    /**
     * Appends one day's calories, distance and steps to the lists for the year of startTimestamp,
     * creating empty lists the first time a year appears. The extended step array is added only
     * when the sample and its data are non-null, so that list can be shorter than the others.
     */
    protected void segregateYearWiseData(ActivityData activityData, Map<String, List<Integer[]>> extendedStepsDataMap, Map<String, List<Long>> caloriesYearMap,
                                         Map<String, List<Long>> distanceYearMap, Map<String, List<Long>> stepsYearMap, Map<String, Map<String, List<Long>>> monthStepsYearMap, Map<String, Integer> daysMonthMap,
                                         Long startTimestamp, JStepsData.Samples stepsSample) {


        // The year and month buckets come from the GMT-adjusted time, while the totals below are
        // looked up with the raw startTimestamp.
        long preparedDate = ActivityVMUtils.adjustTimeToGMT(startTimestamp).getTime();

        String year = ActivityVMUtils.getBucketFromTS(preparedDate, ActivityDataModel.ActivityChronoType.YEAR);
        long calories = ActivityVMUtils.getTotalCalories(activityData, startTimestamp);
        long distance = ActivityVMUtils.getTotalDistance(activityData, startTimestamp);
        long steps = ActivityVMUtils.getTotalSteps(activityData, startTimestamp);


        if (!extendedStepsDataMap.containsKey(year))
            extendedStepsDataMap.put(year, new ArrayList<>());
        if (null != stepsSample && null != stepsSample.getData())
            extendedStepsDataMap.get(year).add(stepsSample.getData());

        if (!caloriesYearMap.containsKey(year))
            caloriesYearMap.put(year, new ArrayList<>());
        caloriesYearMap.get(year).add(calories);

        if (!distanceYearMap.containsKey(year))
            distanceYearMap.put(year, new ArrayList<>());
        distanceYearMap.get(year).add(distance);

        if (!stepsYearMap.containsKey(year))
            stepsYearMap.put(year, new ArrayList<>());
        stepsYearMap.get(year).add(steps);

        if (!monthStepsYearMap.containsKey(year))
            monthStepsYearMap.put(year, new HashMap<>());

        Map<String, List<Long>> stepsMonthMap = monthStepsYearMap.get(year);

        String month = ActivityVMUtils.getMonthFromTS(preparedDate);
        // The days-in-month count is recorded under a "month-year" key only when a month is first
        // seen for that year; constructDoughnutMap later reads that same key.
        if (!stepsMonthMap.containsKey(month)) {
            stepsMonthMap.put(month, new ArrayList<>());
            daysMonthMap.put(month + "-" + year, ActivityVMUtils.numOfDaysInMonth(preparedDate));
        }

        stepsMonthMap.get(month).add(steps);

    }

    /**
     * The population runs inside an Observable that emits no items and only completes, so
     * subscribers learn when yearViewModelMap is filled. The work happens on subscription, and an
     * exception thrown while populating reaches subscribers as onError.
     */
    protected Observable populateYearDataToViewModelP(Map<String, List<Integer[]>> extendedStepsDataYearMap, Map<String, List<Long>> caloriesYearMap, Map<String, List<Long>> distanceYearMap, Map<String, List<Long>> stepsYearMap, Map<String, Map<String, List<Long>>> stepsYearDataMap, Map<String, Integer> daysOfMonthMap, int stepsGoal, Map<String, SingleYearData> yearViewModelMap) {
        return Observable.create(emitter -> {
            populateYearDataToViewModel(extendedStepsDataYearMap, caloriesYearMap, distanceYearMap, stepsYearMap, stepsYearDataMap, daysOfMonthMap, stepsGoal, yearViewModelMap);
            emitter.onComplete();
        });
    }

    protected void populateYearDataToViewModel(Map<String, List<Integer[]>> extendedStepsDataYearMap, Map<String, List<Long>> caloriesYearMap, Map<String, List<Long>> distanceYearMap, Map<String, List<Long>> stepsYearMap, Map<String, Map<String, List<Long>>> stepsYearDataMap, Map<String, Integer> daysOfMonthMap, int stepsGoal, Map<String, SingleYearData> yearViewModelMap) {

        // Iterates the years of stepsYearMap. When the maps were filled by segregateYearWiseData,
        // every map received an entry for a year in the same call, so the other lookups find that
        // year too.
        for (String year : stepsYearMap.keySet()) {
            // The year key must parse as an integer, because it is converted to find the year's
            // start date.
            ActivityDataViewModelBuilder builder = new ActivityDataViewModelBuilder(ActivityVMUtils.getStartDateOfYear(Integer.valueOf(year)), ActivityDataModel.ActivityChronoType.YEAR, stepsGoal);
            builder.withStepsDistanceAndCalories(stepsYearMap.get(year), distanceYearMap.get(year), caloriesYearMap.get(year));
            builder.withExtendedStepsMap(extendedStepsDataYearMap.get(year));
            Map<String, SingleYearData.MonthDoughnutMap> doughnutMap = constructDoughnutMap(year, stepsYearDataMap.get(year), daysOfMonthMap, stepsGoal);
            yearViewModelMap.put(year, new SingleYearData(builder, doughnutMap));
        }
    }

    private Map<String, SingleYearData.MonthDoughnutMap> constructDoughnutMap(String year, Map<String, List<Long>> stepsYearById, Map<String, Integer> monthDaysMap, int goal) {
        Map<String, SingleYearData.MonthDoughnutMap> doughnutMap = new HashMap<>();
        initializeDoughnutMap(doughnutMap);

        // Each month with samples replaces its placeholder. daysInMonth is unboxed from the
        // month-year entry that segregateYearWiseData wrote alongside the month list.
        for (Map.Entry<String, List<Long>> monthStepsMap : stepsYearById.entrySet()) {
            String month = monthStepsMap.getKey();
            int daysInMonth = monthDaysMap.get(month + "-" + year);

            Map<ColorType, Integer> doughPercentMap = getDoughnutDataForMonth(monthStepsMap.getValue(), daysInMonth, goal);

            // A month whose days all round to no data gets a null link, matching the placeholders.
            String monthLink = doughPercentMap.get(ColorType.GRAY) == 100 ? null : month + "-" + year;

            doughnutMap.put(month, new SingleYearData.MonthDoughnutMap(month, doughPercentMap, monthLink));
        }

        return doughnutMap;
    }

    /**
     * Seeds all twelve months, indexed 0 to 11, as fully gray with no link. A data month replaces
     * its placeholder only if getMonthFromTS returns the same string as getMonthName.
     */
    private void initializeDoughnutMap(Map<String, SingleYearData.MonthDoughnutMap> doughnutMap) {
        for (int month = 0; month < 12; month++) {
            String monthName = ActivityVMUtils.getMonthName(month);
            doughnutMap.put(monthName, new SingleYearData.MonthDoughnutMap(monthName, getEmptyDoughnutData(), null));
        }
    }

    private Map<ColorType, Integer> getEmptyDoughnutData() {
        Map<ColorType, Integer> emptyData = new HashMap<>();

        emptyData.put(ColorType.RED, 0);
        emptyData.put(ColorType.YELLOW, 0);
        emptyData.put(ColorType.GREEN, 0);
        emptyData.put(ColorType.GRAY, 100);

        return emptyData;
    }

    /**
     * Counts days by the color getActivityLevelForDay assigns against the goal, then converts the
     * counts to whole percentages of daysInMonth.
     */
    private Map<ColorType, Integer> getDoughnutDataForMonth(List<Long> stepsData, int daysInMonth, int goal) {

        Map<ColorType, Integer> doughnutData = new HashMap<>();
        doughnutData.put(ColorType.RED, 0);
        doughnutData.put(ColorType.YELLOW, 0);
        doughnutData.put(ColorType.GREEN, 0);
        doughnutData.put(ColorType.GRAY, 0);

        for (Long dailySteps : stepsData) {
            ColorType colorType = ActivityVMUtils.getActivityLevelForDay(dailySteps, goal);
            doughnutData.put(colorType, doughnutData.get(colorType) + 1);
        }

        // Days missing from the list and days classed GRAY both count as no data. Example: 30 days
        // with 10 green, 5 yellow and 3 red leave 12, giving green 33, yellow 17, red 10 and gray
        // 40.
        int daysWithNoData = daysInMonth - (doughnutData.get(ColorType.RED) + doughnutData.get(ColorType.YELLOW) + doughnutData.get(ColorType.GREEN));

        // Each share is rounded on its own, so the four values need not add up to exactly 100.
        doughnutData.put(ColorType.RED, (int) Math.round(100.0 * doughnutData.get(ColorType.RED) / daysInMonth));
        doughnutData.put(ColorType.GREEN, (int) Math.round(100.0 * doughnutData.get(ColorType.GREEN) / daysInMonth));
        doughnutData.put(ColorType.YELLOW, (int) Math.round(100.0 * doughnutData.get(ColorType.YELLOW) / daysInMonth));
        doughnutData.put(ColorType.GRAY, (int) Math.round(100.0 * daysWithNoData / daysInMonth));

        return doughnutData;
    }
}
