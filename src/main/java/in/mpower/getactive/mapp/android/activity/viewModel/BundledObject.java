/*
 * Holds day, month and year view-model data, each in a map keyed by String.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import java.util.Map;
import java.util.TreeMap;

public class BundledObject {

    /**
     * TreeMap keeps each map's entries in natural String order of their keys. The setters below
     * replace a map wholesale, and the getters return the stored map itself, so callers can change
     * its contents.
     */
    Map<String, SingleYearData> yearDataMap = new TreeMap<>();
    Map<String, SingleDayData> dayDataMap = new TreeMap<>();
    Map<String, SingleMonthData> monthDataMap = new TreeMap<>();

    public void setDayDataMap(Map<String, SingleDayData> dayDataMap) {
        this.dayDataMap = dayDataMap;
    }

    public void setMonthDataMap(Map<String, SingleMonthData> monthDataMap) {
        this.monthDataMap = monthDataMap;
    }

    public void setYearDataMap(Map<String, SingleYearData> yearDataMap) {
        this.yearDataMap = yearDataMap;
    }

    public Map<String, SingleYearData> getYearDataMap() {
        return yearDataMap;
    }

    public Map<String, SingleDayData> getDayDataMap() {
        return dayDataMap;
    }

    public Map<String, SingleMonthData> getMonthDataMap() {
        return monthDataMap;
    }


}
