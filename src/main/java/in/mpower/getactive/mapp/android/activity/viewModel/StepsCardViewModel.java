/*
 * Holds step count, calorie, distance and goal-percentage values for a card and formats them for
 * display. setData fills all four from pedometer readings and derives the goal percentage.
 * getGoalAchieved then maps that percentage to one of four colours, and the other getters turn raw
 * numbers into text with FormatterUtil or UnitSystemUtils.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import android.graphics.Color;

import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;

import java.util.HashMap;
import java.util.Map;

public class StepsCardViewModel implements CardDataViewModel {

    private long goalAchieved;
    private long steps;
    private long distance;
    private long calorie;

    public StepsCardViewModel() {
        goalAchieved = 0;
        steps = 0;
        distance = 0l;
        calorie = 0l;
    }

    public void setCalorie(long calorie) {
        this.calorie = calorie;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setGoalAchieved(long goalAchieved) {
        this.goalAchieved = goalAchieved;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public int getGreenColor() {
        return Color.parseColor("#5b921b");
    }

    public int getOrangeColor() {
        return Color.parseColor("#fbb116");
    }

    public int getRedColor() {
        return Color.parseColor("#ff5302");
    }

    public int getGrayColor() {
        return Color.parseColor("#d0d0d0");
    }

    public Map<String, Integer> getGoalAchieved() {
        // The long value is capped at Integer.MAX_VALUE and narrowed to int before it is both
        // compared and returned.
        int temp = (int) Math.min(this.goalAchieved, Integer.MAX_VALUE);
        int color;

        //convert percentage to fraction
        // 0 : Gray
        double d = temp;
        d = d / 100;
        // Thresholds on the fraction: 0.8 and up is green, 0.5 up to 0.8 is orange, above zero is
        // red, and zero or negative is gray; for example 65 becomes 0.65 and picks orange.
        if (d >= 0.8) {
            color = getGreenColor();
        } else if (d >= 0.5) {
            color = getOrangeColor();
        } else if (d > (double) 0) {
            color = getRedColor();
        } else {
            color = getGrayColor();
        }

        // Callers read the percentage under GOAL and the colour int under COLOR.
        Map<String, Integer> map = new HashMap<>();
        map.put("GOAL", temp);
        map.put("COLOR", color);
        return map;
    }

    public String getSteps() {
        final String res;
        // Negative counts show as 0; getIntSteps returns the raw value, negatives included.
        if (0 > steps) {
            res = "0";
        } else {
            res = FormatterUtil.formatNumber(Long.valueOf(steps));
        }
        return res;
    }

    public long getIntSteps() {
        return this.steps;
    }

    public String getDistance() {
        return UnitSystemUtils.distanceToUnitString(this.distance, FormatterUtil.getFormatter());
    }

    public String getCalorie() {
        final String res;
        // Values above 1,000,000 are divided by 1000 and labelled KCal, so 2,500,000 becomes 2500
        // formatted with KCal; negatives show as 0 Cal.
        if (1000000 < calorie) {
            double res1 = (double) calorie;
            res1 = res1 / 1000;
            res = FormatterUtil.formatNumber(res1).concat(" KCal");
        } else if (0 > calorie) {
            res = "0 Cal";
        } else {
            res = FormatterUtil.formatNumber(Long.valueOf(calorie)).concat(" Cal");
        }
        return res;
    }

    public void setData(int pedometerSteps, int pedometerCalories, int pedometerDistance, int stepGoal) {
        this.setSteps(pedometerSteps);
        this.setCalorie(pedometerCalories);
        this.setDistance(pedometerDistance);
        // Rounded percentage of the goal: 4000 steps with a goal of 5000 gives 80. A goal of 0
        // gives infinity, which Math.round turns into Long.MAX_VALUE, or NaN when steps are also
        // 0, which rounds to 0.
        this.setGoalAchieved(Math.round(((double) pedometerSteps * 100) / (double) stepGoal));
    }
}
