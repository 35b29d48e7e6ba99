/*
 * Holder for one logged meal, where -1 and null mark unset values; only the three-argument
 * constructor fills meal, timestamp and calories.
 */
package in.mpower.getactive.mapp.android.activity;

public class FoodIntake {

    public String userid = null;
    private String meal = null;
    private long timestamp = -1;
    private int calories = -1;
    public Portion portion = null;
    /**
     * Portion is an inner, non-static class, so creating one needs an existing FoodIntake.
     */
    public class Portion {
        public int size = -1;
        public String unit = null;
    }

    public int getCalories() {
        return calories;
    }

    public String getMealName() {
        return meal;
    }

    public long getTimeOfIntake() {
        return timestamp;
    }

    public FoodIntake() {

    }

    public FoodIntake(String meal, long timestamp, int calories) {
        this.meal = meal;
        this.timestamp = timestamp;
        this.calories = calories;
    }
}
