/*
 * Yearly view model that adds per-month entries, each holding a month name, integer values per
 * ColorType and a key, in a map keyed by String.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import java.util.Map;

/*
Represents the view model for the yearly representation of the data
 */
public class SingleYearData extends ActivityDataModel {

    /**
     * Stored as given to the constructor and returned as is; the key set and its order come from
     * the caller's map.
     */
    private Map<String, MonthDoughnutMap> monthDoughnutDataMap;

    public Map<String, MonthDoughnutMap> getMonthDoughnutDataMap() {
        return monthDoughnutDataMap;
    }

    public SingleYearData(ActivityDataViewModelBuilder builder, Map<String, MonthDoughnutMap> monthDoughnutDataMap) {
        super(builder);
        this.monthDoughnutDataMap = monthDoughnutDataMap;
    }

    /**
     * A holder filled once through its constructor; it has no setters.
     */
    public static class MonthDoughnutMap {
        String MonthName;
        Map<ColorType, Integer> doughnutData;
        String key;

        public MonthDoughnutMap(String monthName, Map<ColorType, Integer> doughnutData, String key) {
            this.MonthName = monthName;
            this.doughnutData = doughnutData;
            this.key = key;
        }

        public String getMonthName() {
            return MonthName;
        }

        public Map<ColorType, Integer> getDoughnutData() {
            return doughnutData;
        }

        public String getKey() {
            return key;
        }
    }
}
