/*
 * Carries month-level points data, adding a list of day labels to the shared points fields.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import java.util.List;

public class MonthPointsData extends PointsData {
    List<DayInfo> dayInfoList;

    public void setDayInfoList(List<DayInfo> dayInfoList) {
        this.dayInfoList = dayInfoList;
    }

    public List<DayInfo> getDayInfoList() {
        return dayInfoList;
    }

    /**
     * Holds a day number and weekday name as text for one day of the month.
     */
    public class DayInfo {
        String dayNum;
        String weekDay;
    }
}
