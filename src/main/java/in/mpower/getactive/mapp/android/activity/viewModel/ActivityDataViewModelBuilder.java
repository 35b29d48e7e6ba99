/*
 * Collects period totals and hourly chart data before an ActivityDataModel is built from it. The
 * constructor fixes the date, chrono type and recommended steps and derives the two hourly
 * thresholds that colour every hour slot. Single-day data goes through withExtendedSteps, which
 * sums quarter-hours into 24 hours and colours them in three bands. Multi-day data goes through
 * withExtendedStepsMap, which averages each hour across days, smooths neighbouring hours and
 * colours them on a finer scale. withExtendedStepsMap returns early unless steps are already
 * positive, so a steps setter must run before it.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ActivityDataViewModelBuilder {
    public long getDateTime() {
        return dateTime;
    }

    public long getSteps() {
        return steps;
    }

    public long getDistance() {
        return distance;
    }

    public long getCalories() {
        return calories;
    }

    public Long[] getExtendedSteps() {
        return extendedSteps;
    }

    public int[] getExtendedStepColors() {
        return extendedStepColors;
    }

    public ActivityDataModel.ActivityChronoType getType() {
        return type;
    }

    public long getMaxSteps() {
        return maxSteps;
    }

    public int getRecommendedSteps() {
        return recommendedSteps;
    }

    public long getHourlyActivityGreen() {
        return hourlyActivityGreen;
    }

    public long getHourlyActivityYellow() {
        return hourlyActivityYellow;
    }

    /**
     * Totals start at zero; the arrays stay null until an extended-steps method runs.
     */
    private long dateTime, steps, distance, calories;
    private int recommendedSteps;
    private long hourlyActivityGreen, hourlyActivityYellow;
    private Long[] extendedSteps;
    private int[] extendedStepColors;
    private ActivityDataModel.ActivityChronoType type;
    private long maxSteps;

    public ActivityDataViewModelBuilder(long dateTime, ActivityDataModel.ActivityChronoType type, int recommendedSteps) {
        this.dateTime = dateTime;
        this.type = type;
        this.steps = 0;
        this.distance = 0;
        this.calories = 0;
        this.recommendedSteps = recommendedSteps;
        // Hourly thresholds: share of the recommended steps spread over 16 hours
        this.hourlyActivityGreen = (long) (ActivityVMConstants.greenPerentage * recommendedSteps) / 16L;
        // The cast applies to the product and the division by 16 is integer division: with 10000
        // recommended steps, green is 8000 / 16 = 500 and yellow is 5000 / 16 = 312.
        this.hourlyActivityYellow = (long) (ActivityVMConstants.yellowPerentage * recommendedSteps) / 16L;
    }

    public ActivityDataViewModelBuilder withSteps(long steps) {
        this.steps = steps;
        return this;
    }

    public ActivityDataViewModelBuilder withDistance(long distance) {
        this.distance = distance;
        return this;
    }

    public ActivityDataViewModelBuilder withCalories(long calories) {
        this.calories = calories;
        return this;
    }

    /**
     * Sums quarter-hour values into 24 slots, closing a slot after indices 3, 7, 11 and so on.
     * Negative values are skipped. At most 96 entries fit, and shorter input leaves the trailing
     * slots null.
     */
    public ActivityDataViewModelBuilder withExtendedSteps(Integer[] extendedSteps) {
        // Each call replaces both arrays, so any earlier chart data is discarded.
        this.extendedSteps = new Long[ActivityVMConstants.numOfOneHourSteps];
        this.extendedStepColors = new int[ActivityVMConstants.numOfOneHourSteps];
        int index = 0;
        long sum = 0;
        // Starting at -1 means input shorter than four entries closes no slot and leaves maxSteps
        // at -1.
        long maxSteps = -1;
        for (int i = 0; i < extendedSteps.length; i++) {
            // Unboxes each element, so a null entry throws a NullPointerException.
            if (extendedSteps[i] > 0)
                sum += extendedSteps[i];
            // Closes a slot every four entries: input 10, -5, 20, 30 gives slot 0 = 60, because
            // the -5 is skipped.
            if ((i + 1) % 4 == 0) {
                this.extendedSteps[index] = sum;
                this.extendedStepColors[index] = getColorForDayMap(this.extendedSteps[index]);
                index = index + 1;
                if (maxSteps < sum)
                    maxSteps = sum;
                sum = 0;

            }
        }
        this.maxSteps = maxSteps;
        return this;
    }

    /**
     * Despite the name, returns per-hour sums of four quarters, not averages. It is the same
     * grouping as withExtendedSteps without colours or the maximum, and slots past the input stay
     * null.
     */
    public Long[] convertToHourlyAverage(Integer[] extendedSteps) {
        Long[] extendedStepsAVG = new Long[ActivityVMConstants.numOfOneHourSteps];
        int index = 0;
        long sum = 0;
        for (int i = 0; i < extendedSteps.length; i++) {
            if (extendedSteps[i] > 0)
                sum += extendedSteps[i];
            if ((i + 1) % 4 == 0) {
                extendedStepsAVG[index] = sum;
                index = index + 1;
                sum = 0;
            }
        }
        return extendedStepsAVG;
    }

    public ActivityDataViewModelBuilder withExtendedStepsMap(List<Integer[]> splitExtendedSteps) {
        // An early return leaves extendedSteps, colours and maxSteps as they were.
        if (splitExtendedSteps == null || splitExtendedSteps.size() == 0
                || (getSteps() <= 0))
            return this;

        //steps for each quarter of a single day, one array per day
        extendedSteps = new Long[ActivityVMConstants.numOfOneHourSteps];
        extendedStepColors = new int[ActivityVMConstants.numOfOneHourSteps];

        //Convert each day to hourly totals
        List<Long[]> hourlyAverageStepList = new ArrayList<>();
        for (Integer[] extendedSteps : splitExtendedSteps) {
            hourlyAverageStepList.add(convertToHourlyAverage(extendedSteps));
        }


        // Long and Integer arrays start as nulls, so both are zero-filled before accumulating.
        Long[] hourlyTotalSteps = new Long[ActivityVMConstants.numOfOneHourSteps];
        Integer[] hourlyTotalStepsCount = new Integer[ActivityVMConstants.numOfOneHourSteps];

        for (int i = 0; i < ActivityVMConstants.numOfOneHourSteps; i++) {
            hourlyTotalSteps[i] = 0L;
            hourlyTotalStepsCount[i] = 0;
        }


        for (Long[] hourlyStepsList : hourlyAverageStepList) {
            for (int i = 0; i < hourlyStepsList.length; i++) {
                // Null slots from short days are not counted, so each hour is averaged only over
                // days that reached it: 400 and 200 from two days give 600 / 2 = 300.
                if (hourlyStepsList[i] != null) {
                    hourlyTotalSteps[i] = hourlyTotalSteps[i] + hourlyStepsList[i];
                    hourlyTotalStepsCount[i] = hourlyTotalStepsCount[i] + 1;
                }
            }
        }

        for (int i = 0; i < ActivityVMConstants.numOfOneHourSteps; i++) {
            if (hourlyTotalStepsCount[i] != 0)
                extendedSteps[i] = hourlyTotalSteps[i] / hourlyTotalStepsCount[i];
            else
                extendedSteps[i] = 0L;
        }

        // Smoothing must come before colouring so the colours match the smoothed bars; it also
        // sets maxSteps from the smoothed values.
        applySmootheningToChartData();


        for (int i = 0; i < ActivityVMConstants.numOfOneHourSteps; i++) {
            this.extendedStepColors[i] = getColorForHeatMap(this.extendedSteps[i]);
        }
        return this;
    }

    private void applySmootheningToChartData() {
        Long[] newXAxisCoord = new Long[ActivityVMConstants.numOfOneHourSteps];

        long maxSteps = -1;
        for (int i = 0; i < extendedSteps.length; i++) {
            // Missing neighbours at both ends count as 0, which pulls the first and last hours
            // down.
            Long stepEarlier = i == 0 ? 0 : extendedSteps[i - 1];
            Long stepNext = i == (ActivityVMConstants.numOfOneHourSteps - 1) ? 0 : extendedSteps[i + 1];
            // Each step is divided separately, so remainders are dropped. For 100, 200, 300 the
            // middle hour is 200/2 + (100+300)/4 = 200, and the first is 100/2 + (0+200)/4 = 100.
            newXAxisCoord[i] = ((1 * extendedSteps[i]) / 2) + (((1 * stepEarlier) + (1 * stepNext)) / 4);
            if (maxSteps < newXAxisCoord[i])
                maxSteps = newXAxisCoord[i];
        }
        this.maxSteps = maxSteps;
        extendedSteps = newXAxisCoord;
    }

    /**
     * The comparisons are strict, so a value equal to a threshold drops a band: with thresholds
     * 500 and 312, 501 is green, 500 is yellow and 312 is red.
     */
    private int getColorForDayMap(Long steps) {
        int color;

        if (steps > hourlyActivityGreen) {
            color = Color.parseColor(ActivityVMConstants.COLOR_GREEN);
        } else if (steps > hourlyActivityYellow) {
            color = Color.parseColor(ActivityVMConstants.COLOR_YELLOW);
        } else {
            color = Color.parseColor(ActivityVMConstants.COLOR_RED);
        }

        return color;
    }

    private int getColorForHeatMap(Long steps) {
        int color;

        // Adds blend bands colorCoeficient steps wide on each side of both thresholds. With 500
        // and 312 the bands are: above 530 green, 501 to 530 a 0.75 yellow-green mix, 471 to 500 a
        // 0.25 mix, 343 to 470 yellow, 313 to 342 a 0.75 red-yellow mix, 283 to 312 a 0.25 mix,
        // and 282 or less red.
        if (steps > hourlyActivityGreen + ActivityVMConstants.colorCoeficient) {
            color = Color.parseColor(ActivityVMConstants.COLOR_GREEN);
        } else if (steps > hourlyActivityGreen) {
            color = ActivityVMUtils.mixTwoColors(Color.parseColor(ActivityVMConstants.COLOR_YELLOW), Color.parseColor(ActivityVMConstants.COLOR_GREEN), 0.75F);
        } else if (steps > hourlyActivityGreen - ActivityVMConstants.colorCoeficient) {
            color = ActivityVMUtils.mixTwoColors(Color.parseColor(ActivityVMConstants.COLOR_YELLOW), Color.parseColor(ActivityVMConstants.COLOR_GREEN), 0.25F);
        } else if (steps > hourlyActivityYellow + ActivityVMConstants.colorCoeficient) {
            color = Color.parseColor(ActivityVMConstants.COLOR_YELLOW);
        } else if (steps > hourlyActivityYellow) {
            color = ActivityVMUtils.mixTwoColors(Color.parseColor(ActivityVMConstants.COLOR_RED), Color.parseColor(ActivityVMConstants.COLOR_YELLOW), 0.75F);
        } else if (steps > hourlyActivityYellow - ActivityVMConstants.colorCoeficient) {
            color = ActivityVMUtils.mixTwoColors(Color.parseColor(ActivityVMConstants.COLOR_RED), Color.parseColor(ActivityVMConstants.COLOR_YELLOW), 0.25F);
        } else {
            color = Color.parseColor(ActivityVMConstants.COLOR_RED);
        }

        return color;
    }


    /**
     * These list overloads sum through getTotal, which skips values below 1; the single-value
     * overloads store their argument unchanged, negatives included.
     */
    public ActivityDataViewModelBuilder withCalories(List<Long> calorieList) {
        calories = getTotal(calorieList);
        return this;
    }

    public ActivityDataViewModelBuilder withDistance(List<Long> distanceList) {

        distance = getTotal(distanceList);
        return this;
    }

    public ActivityDataViewModelBuilder withSteps(List<Long> stepsList) {
        steps = getTotal(stepsList);
        return this;
    }

    /**
     * An empty list gives 0, and a null element throws on unboxing.
     */
    private long getTotal(List<Long> list) {
        long sum = 0;
        for (Long val : list) {
            if (val < 1) continue;
            sum = sum + val;
        }
        return sum;
    }

    /**
     * Unlike getTotal, this adds every value, negatives included. It loops over stepsList.size(),
     * so the distance and calorie lists must be at least that long.
     */
    public ActivityDataViewModelBuilder withStepsDistanceAndCalories(List<Long> stepsList
            , List<Long> distanceList
            , List<Long> calorieList) {

        long sumSteps, sumCalories, sumDistance;

        sumSteps = sumCalories = sumDistance = 0;
        for (int index = 0; index < stepsList.size(); index++) {
            sumSteps = sumSteps + stepsList.get(index);
            sumDistance = sumDistance + distanceList.get(index);
            sumCalories = sumCalories + calorieList.get(index);
        }

        steps = sumSteps;
        calories = sumCalories;
        distance = sumDistance;
        return this;
    }
}
