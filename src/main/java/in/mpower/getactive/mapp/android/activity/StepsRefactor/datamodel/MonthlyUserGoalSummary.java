package in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel;

import java.util.Map;

/**
 * One month of a year summary: its index in the year, its name and how many days ended in each
 * goal status (the month donut's slices).
 */
public class MonthlyUserGoalSummary {
    private int index;
    private String monthName;
    private Map<UserGoalStatus, Float> statusValueMap;

    public int getIndex() {
        return index;
    }

    public String getMonthName() {
        return monthName;
    }

    public Map<UserGoalStatus, Float> getStatusValueMap() {
        return statusValueMap;
    }
}
