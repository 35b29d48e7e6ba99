/*
 * Fetches food-intake records through the shared download base class and turns them into calorie
 * series for a week, a month or a year. getNutritionData reads the loaded JNutritionData from the
 * base class and records its first date. The day lookup and the builders use that date to give
 * zero or null for days before the user's data begins. The week and month builders walk forward
 * one day at a time, summing each day's calories through getFoodIntakeForDay, and stop after the
 * current day. The year builder walks month by month and reuses the month builder.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.FoodIntake;
import in.mpower.getactive.mapp.android.common.data.AbstractData;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nutrition data downloaded from the server, aggregated into daily, weekly, monthly and yearly calorie values.
 */
public class NutritionDataImpl extends AbstractData<JNutritionData, NutritionData> implements NutritionData {
    private final static String LOCAL_STORE_KEYNAME = "ga_local_store_key_nutritiondata";
    private final static String[] CTAG_NAMES = new String[] { "foodintake" };
    /**
     * Earliest day of the user's data. It is refreshed from JNutritionData each time
     * getNutritionData finds data, and it stays 0 until then, so no day counts as before the first
     * date.
     */
    private long firstDate;
    /**
     * These caches are keyed by period start. An entry is rebuilt on every request, so it reflects
     * the latest loaded data.
     */
    private Map<Long, WMYDisplayData> weekData = new HashMap<Long, WMYDisplayData>();
    private Map<Long, WMYDisplayData> monthData = new HashMap<Long, WMYDisplayData>();
    private Map<Long, WMYDisplayData> yearData = new HashMap<Long, WMYDisplayData>();


    @Override
    protected Type getDataType() {
        return JNutritionData.class;
    }

    @Override
    protected String[] getCTagNames() {
        return CTAG_NAMES;
    }

    @Override
    protected DataDownloadManager.DownloadRequest createDownloadRequest(Map<String, String> queryParams) {
        // The request decodes the response as JNutritionData, runs in user mode as a GET, sends
        // the query parameters as ctags and reports back through the inherited _dlmCallback.
        DataDownloadManager.DownloadRequest.Builder b = new DataDownloadManager.DownloadRequest.Builder(
                "https://api.example/api/m1/user/data/food/fetch", _dlmCallback);
        return b.asJSON(JNutritionData.class).asUserMode().method(HTTP_METHOD.GET).ctags(queryParams)
                .build();
    }

    @Override
    public JNutritionData getNutritionData() {
        // Returns null when nothing is loaded or the loaded object has no day map, so callers
        // handle both cases alike. Otherwise it refreshes firstDate as a side effect, which the
        // day lookup and the builders depend on.
        JNutritionData rd = getDataFromReference();
        if(null == rd || null == rd.getData()) {
            return null;
        } else {
            firstDate = rd.getFirstDate();
        }
        return rd;
    }
    
    @Override
    public List<FoodIntake> getFoodIntakeForDay(long timeInMillis) {
        JNutritionData rd = getNutritionData();
        if(null != rd) {
            // Days before the first recorded day give null, not an empty list.
            if(timeInMillis < firstDate) {
                return null;
            }
            // A stored day returns its list, and a timestamp at or after the current instant with
            // no key returns null from the map. A past timestamp on or after firstDate with no key
            // returns an empty list. Example: with firstDate at day D, asking for a past D+2 that
            // has no key gives an empty list.
            if(rd.getData().containsKey(Long.valueOf(timeInMillis)) || (timeInMillis >= System.currentTimeMillis()) ) {
                return rd.getData().get(Long.valueOf(timeInMillis));
            } else {
                return new ArrayList<FoodIntake>();
            }
        }
        return null;
    }

    @Override
    public WMYDisplayData getFoodIntakeForWeek(long timeInMillis) {
        weekData.put(Long.valueOf(timeInMillis), createWeekData(timeInMillis));
        return weekData.get(Long.valueOf(timeInMillis));
    }

    private WMYDisplayData createWeekData(long timeInMillis) {
        // Six one-day steps after the start make a seven-day inclusive range. The day lookup
        // matches exact keys, so only starts that line up with the map's day keys find stored
        // lists.
        long endTime = timeInMillis + 6 * 86400000;
        int totalcalories = 0;
        WMYDisplayData weekdata = new WMYDisplayData(timeInMillis);
        for (long i = timeInMillis; i <= endTime; i += 86400000) {
            totalcalories = 0;
            // Days before firstDate still add a zero, so each slot keeps its position in the
            // series. Zero values do not count toward totalDays.
            if(i < firstDate) {
                weekdata.addValue(Integer.valueOf(totalcalories));
                continue;
            }
            List<FoodIntake> intakeData = getFoodIntakeForDay(i);
            if (intakeData != null && intakeData.size() > 0) {
                for (FoodIntake intake : intakeData) {
                    totalcalories += intake.getCalories();
                }
            }
            // Example: with the start on Monday midnight and now at Wednesday noon, Monday and
            // Tuesday are added and the loop continues. Wednesday is added, Thursday midnight lies
            // past now, and the series ends with three values.
            weekdata.addValue(Integer.valueOf(totalcalories));
            // stop once the next day lies in the future
            if(i + 86400000 > System.currentTimeMillis()) {
                break;
            }
        }
        return weekdata;
    }
    
    @Override
    public WMYDisplayData getFoodIntakeForMonth(long timeInMillis) {
        monthData.put(Long.valueOf(timeInMillis), createMonthData(timeInMillis));
        return monthData.get(Long.valueOf(timeInMillis));
    }
    
    private WMYDisplayData createMonthData(long timeInMillis) {
        // The end of the month is computed in GMT, and the loop runs while the day start is at or
        // before it, so the series holds at most one value per day of that month.
        long endTime = DateUtils.getEndofMonth(new Date(timeInMillis), DateUtils.GMT_TIME_ZONE).getTime();
        
        int totalcalories = 0;
        WMYDisplayData monthdata = new WMYDisplayData(timeInMillis);
        for (long i = timeInMillis; i <= endTime; i += 86400000) {
            totalcalories = 0;
            if (i < firstDate) {
                monthdata.addValue(Integer.valueOf(totalcalories));
                continue;
            }
            List<FoodIntake> intakeData = getFoodIntakeForDay(i);
            if (intakeData != null && intakeData.size() > 0) {
                for (FoodIntake intake : intakeData) {
                    totalcalories += intake.getCalories();
                }
            }
            monthdata.addValue(Integer.valueOf(totalcalories));
            // stop once the next day lies in the future
            if(i + 86400000 > System.currentTimeMillis()) {
                break;
            }
        }
        return monthdata;
    }
    
    @Override
    public WMYDisplayData getFoodIntakeForYear(long timeInMillis) {
        yearData.put(Long.valueOf(timeInMillis), createYearData(timeInMillis));
        return yearData.get(Long.valueOf(timeInMillis));
    }
    
    private WMYDisplayData createYearData(long timeInMillis) {
        long endTime = DateUtils.getEndofYear(new Date(timeInMillis), DateUtils.GMT_TIME_ZONE).getTime();
        Calendar c = null;
        // This calendar uses the device's default time zone, while endTime comes from the GMT end
        // of year.
        c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        WMYDisplayData yearData = new WMYDisplayData(timeInMillis);
        while (c.getTimeInMillis() < endTime) {
            // One lookup per month, so each month is built only once.
            WMYDisplayData monthTotals = getFoodIntakeForMonth(c.getTimeInMillis());
            // Each month contributes its calorie sum and its count of days with intake, so the
            // year's average divides calories by logged days, not by months. Example: 30000 over
            // 20 days plus 15000 over 10 days gives sum 45000, totalDays 30, average 1500.
            int totalCalories = monthTotals.getSum();
            int totalDays = monthTotals.getTotalDays();
            yearData.addValue(Integer.valueOf(totalCalories),Integer.valueOf(totalDays));
            // Stepping by calendar month keeps month lengths right. The loop stops at the year end
            // or once the next month starts after now.
            c.add(Calendar.MONTH, 1);
            if(c.getTimeInMillis() > System.currentTimeMillis()) {
                break;
            }
        }
        return yearData;
    }

    @SuppressWarnings("unused")
    private JNutritionData createDummyDataForDemo() {
        long startTime = DateUtils.getStartofToday(DateUtils.GMT_TIME_ZONE).getTime();
        JNutritionData data = new JNutritionData();
        Map<Long, List<FoodIntake>> foodData = new HashMap<Long, List<FoodIntake>>();
        for (int i = 0; i < 90; i++) {
            foodData.put(Long.valueOf(startTime), createDummyDataForDay(startTime));
            startTime = startTime - 86400000; 
        }
        data.setData(foodData);
        return data;
    }
    
    private List<FoodIntake> createDummyDataForDay(long timestamp) {
        List<FoodIntake> dummyData = new ArrayList<FoodIntake>();
        double noData = 1.0 + Math.random();
        if(noData > 1.8) {
            GALogger.d("NDI", "No data added");
            return dummyData;
        }
        FoodIntake intake1 = new FoodIntake("Veg Cheese Sandwich",(timestamp + (9 * 60 * 60 * 1000)), getRandomCaloriesData(700));
        dummyData.add(intake1);
        FoodIntake intake2 = new FoodIntake("Non Veg Meals",(timestamp + (13 * 60 * 60 * 1000)), getRandomCaloriesData(1000));
        dummyData.add(intake2);
        FoodIntake intake3 = new FoodIntake("Snacks",(timestamp + (17 * 60 * 60 * 1000)), getRandomCaloriesData(300));
        dummyData.add(intake3);
        return dummyData;
    }
    
    private int getRandomCaloriesData(int meanValue) {
        int ret = 0;
        meanValue = meanValue == 0 ? 400 : meanValue;
        ret = (int) (Math.random()*meanValue);
        return ret;
    }
    
    /**
     * NESTED CLASSES
     */

    public static class WMYDisplayData {

        private long _time;
        private List<Integer> values;
        /**
         * Running totals are updated on each addValue, so they never need a pass over values.
         */
        private int sum = 0;
        /**
         * max starts at 0, so it only rises for positive values. min takes the first value and
         * after that any value smaller than or equal to it.
         */
        private int max = 0;
        private int min = 0;
        /**
         * Counts only the days whose calories are above zero; getAverage divides by it.
         */
        private int totalDays = 0;
        
        WMYDisplayData(long time) {
            _time = time;
            this.values = new ArrayList<Integer>();
        }

        public void addValue(Integer val) {
            this.values.add(val);
            sum += val.intValue();
            if(val.intValue()>0) {
                totalDays += 1;
            }
            if (val.intValue() >= max) {
                max = val;
            }
            if (this.values.size() == 1 || val.intValue() <= min) {
                min = val;
            }
        }
        
        /**
         * Year-level variant: val is a month's sum and totalDays is that month's count of days
         * with intake. The count is added only when the sum is positive.
         */
        public void addValue(Integer val , Integer totalDays) {
            this.values.add(val);
            sum += val.intValue();
            if(val.intValue()>0) {
                this.totalDays += totalDays.intValue();
            }
            if (val.intValue() >= max) {
                max = val;
            }
            if (this.values.size() == 1 || val.intValue() <= min) {
                min = val;
            }
        }

        public List<Integer> getValues() {
            return this.values;
        }
        

        public int getSum() {
            return sum;
        }
        
        public int getTotalDays() {
            return totalDays;
        }
        
        public int getMax() {
            return max;
        }
        
        public int getMin() {
            return min;
        }
        
        public int getValueCount() {
            return Assert.isNonEmpty(values) ? values.size() : 0;
        }

        public int getAverage() {
            // Integer division truncates, so sum 4501 over 3 days gives 1500. A zero sum or zero
            // counted days gives 0 instead of dividing by zero.
            if (sum != 0 && totalDays != 0) {
                return sum / totalDays;
            } else {
                return 0;
            }
        }
        
    }

    @Override
    protected String getLocalStoreKeyName() {
        return LOCAL_STORE_KEYNAME;
    }

    @Override
    public String getName() {
        return "NutritionData";
    }
}
