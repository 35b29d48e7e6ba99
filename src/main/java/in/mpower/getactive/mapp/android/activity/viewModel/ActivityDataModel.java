/*
 * Holds one period's totals (a day, a month or a year) and turns them into display strings,
 * navigation keys and chart arrays. The constructor copies values once from an
 * ActivityDataViewModelBuilder. After that, activityChronoType decides which date pattern and
 * which Calendar field the title and key methods use. getCurrentKey, getNextKey and getPreviousKey
 * give string keys one period apart, while whether a neighbouring period exists is asked of the
 * ActivityDataHolder instance. A step count of zero or less hides the hourly arrays and marks the
 * period as empty.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import in.mpower.getactive.mapp.android.activity.data.ActivityDataHolder;
import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public abstract class ActivityDataModel {

    /**
     * Each instance keeps its own formatters. SimpleDateFormat holds mutable state, so these
     * should not be shared across threads.
     */
    private SimpleDateFormat dayKeyFormat = new SimpleDateFormat(ActivityVMConstants.dayKeyFormat);
    private SimpleDateFormat dayDisplayFormat = new SimpleDateFormat(ActivityVMConstants.dayDisplayFormat);
    private SimpleDateFormat monthDisplayFormat = new SimpleDateFormat(ActivityVMConstants.monthDisplayFormat);
    private SimpleDateFormat yearFormat = new SimpleDateFormat(ActivityVMConstants.yearFormat);
    private SimpleDateFormat monthKeyFormat = new SimpleDateFormat(ActivityVMConstants.monthKeyFormat);
    /**
     * Epoch milliseconds inside the period; every title and key is formatted from it.
     */
    long dateTime;
    long steps;
    long distance;
    long calories;
    ActivityDataModel.ActivityChronoType activityChronoType;
    Long[] extendedSteps;
    long maxSteps;
    int[] extendedStepColors;
    long recommendedSteps;
    Map<Long, Long> extendedStepsMap;

    public ActivityDataModel.ActivityChronoType getActivityChronoType() {
        return activityChronoType;
    }

    public long getMaxSteps() {
        return maxSteps;
    }

    public enum ActivityChronoType {
        DAY, MONTH, YEAR;
    }

    public ActivityDataModel(ActivityDataViewModelBuilder builder) {
        this.dateTime = builder.getDateTime();
        this.steps = builder.getSteps();
        this.distance = builder.getDistance();
        this.calories = builder.getCalories();
        this.activityChronoType = builder.getType();
        this.extendedSteps = builder.getExtendedSteps();
        this.maxSteps = builder.getMaxSteps();
        this.extendedStepColors = builder.getExtendedStepColors();
        this.recommendedSteps = builder.getRecommendedSteps();
    }

    public long getRecommendedSteps() {
        return recommendedSteps;
    }

    /**
     * Returns null when steps are zero or negative, even if the builder filled the array, so the
     * chart gets no hourly data for an empty period.
     */
    public Long[] getExtendedSteps() {
        if (steps <= 0)
            return null;
        else
            return extendedSteps;
    }

    public int[] getExtendedStepColors() {
        if (steps <= 0)
            return null;
        else
            return extendedStepColors;
    }

    public String getDistance() {
        if (activityChronoType.equals(ActivityChronoType.DAY))
            return UnitSystemUtils.distanceToUnitString(distance, FormatterUtil.getFormatter());
        else
            return UnitSystemUtils.distanceToUnitString(distance, FormatterUtil.getFormatter());
    }

    public String getSteps() {
        // Negative step counts are shown as "0".
        if (steps < 0) return "0";
        return FormatterUtil.formatNumber(Long.valueOf(steps));
    }

    public String getCalories() {
        // Values above one million are divided by 1000 and labelled KCal, so 2,500,000 is
        // formatted from 2500.0. Smaller non-negative values are labelled Cal, and negatives show
        // as "0 Cal".
        if (calories > 1000000) {
            double correctedCalories = calories / 1000.0;
            return FormatterUtil.formatNumber(correctedCalories).concat(" KCal");
        } else if (calories < 0)
            return "0 Cal";
        else {
            return FormatterUtil.formatNumber(Long.valueOf(calories)).concat(" Cal");
        }
    }

    public String getDisplayTitle() {
        if (activityChronoType.equals(ActivityChronoType.DAY)) {
            // Day titles compare day-key strings rather than timestamps, so any time on the same
            // calendar day as the value from getTodays12AMTime maps to Today. Yesterday is found
            // by subtracting one calendar day from that value.
            Date todays12AMTime = ActivityVMUtils.getTodays12AMTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(todays12AMTime);
            calendar.add(Calendar.DATE, -1);
            String today = dayKeyFormat.format(todays12AMTime);
            String yesterday = dayKeyFormat.format(calendar.getTime());
            if (today.equals(dayKeyFormat.format(new Date(dateTime))))
                return ActivityVMConstants.TODAY;
            else if (yesterday.equals(dayKeyFormat.format(new Date(dateTime))))
                return ActivityVMConstants.YESTERDAY;
            // Days other than today or yesterday fall back to the dd MMMM yyyy pattern.
            return dayDisplayFormat.format(new Date(dateTime));
        } else if (activityChronoType.equals(ActivityChronoType.MONTH)) {
            return monthDisplayFormat.format(new Date(dateTime));
        }
        return yearFormat.format(new Date(dateTime));
    }

    /**
     * Day and month keys use their own key patterns, and a year's key is the same yyyy text as its
     * title.
     */
    public String getCurrentKey() {
        if (activityChronoType.equals(ActivityChronoType.DAY))
            return dayKeyFormat.format(new Date(dateTime));
        else if (activityChronoType.equals(ActivityChronoType.MONTH))
            return monthKeyFormat.format(new Date(dateTime));
        return yearFormat.format(new Date(dateTime));
    }

    public String getNextKey() {
        if (activityChronoType.equals(ActivityChronoType.DAY))
            return dayKeyFormat.format(getNextTS());
        else if (activityChronoType.equals(ActivityChronoType.MONTH))
            return monthKeyFormat.format(getNextTS());
        return yearFormat.format(getNextTS());
    }

    public String getPreviousKey() {
        if (activityChronoType.equals(ActivityChronoType.DAY))
            return dayKeyFormat.format(getPreviousTS());
        else if (activityChronoType.equals(ActivityChronoType.MONTH))
            return monthKeyFormat.format(getPreviousTS());
        return yearFormat.format(getPreviousTS());
    }

    /**
     * Calendar.add carries across boundaries, so the previous day of the first of a month lands on
     * the last day of the month before.
     */
    private Date getPreviousTS() {
        Calendar calendar = getCalender(dateTime);
        calendar.add(this.getCalenderChronoType(), ActivityVMConstants.previousKey);
        return calendar.getTime();
    }

    private Date getNextTS() {
        Calendar calendar = getCalender(dateTime);
        calendar.add(this.getCalenderChronoType(), ActivityVMConstants.nextKey);
        return calendar.getTime();
    }

    private Calendar getCalender(long currentTimeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(currentTimeStamp));
        return calendar;
    }

    /**
     * Maps the chrono type to the Calendar field that getPreviousTS and getNextTS step by. Each of
     * the three constants returns inside the switch; the -1 after it only satisfies Java's need
     * for a return.
     */
    private int getCalenderChronoType() {
        switch (activityChronoType) {
            case DAY:
                return Calendar.DAY_OF_MONTH;
            case MONTH:
                return Calendar.MONTH;
            case YEAR:
                return Calendar.YEAR;
        }
        return -1;
    }

    /**
     * Only steps count here; distance and calories do not make a period present.
     */
    public boolean isDataPresent() {
        return steps > 0;
    }

    /**
     * Both arrays must be non-null and non-empty and steps positive. Null slots inside the arrays
     * are not checked.
     */
    public boolean isHourlyDataPresent() {
        return (extendedSteps != null && extendedStepColors != null && extendedSteps.length != 0 && extendedStepColors.length != 0 && steps > 0);
    }

    /**
     * The holder is asked by chrono type alone; this model's own dateTime is not passed.
     */
    public boolean isNextAvailable() {
        return ActivityDataHolder.getInstance().isNextAvailable(activityChronoType);
    }

    public boolean isPreviousAvailable() {
        return ActivityDataHolder.getInstance().isPreviousAvailable(activityChronoType);
    }
}
