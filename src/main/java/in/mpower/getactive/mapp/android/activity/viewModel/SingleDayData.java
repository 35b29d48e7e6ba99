/*
 * Daily view model whose goal method turns the inherited step count and step target into a rounded
 * percentage and a colour int.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/*
Represents the view model for the daily representation of the data
 */
public class SingleDayData extends ActivityDataModel {

    public SingleDayData(ActivityDataViewModelBuilder builder) {
        super(builder);
    }

    public Map<String, Integer> getGoalAchieved() {
        // Computes the percent of recommendedSteps reached, rounded to a whole number: 4321 of
        // 10000 gives 43, so per is 0.43 and the third colour applies. Any non-negative percentage
        // gets one of the first three colours; only a negative one reaches the last. The map holds
        // the percentage under GOAL and the colour int under COLOR.
        double pc = ((double) steps * (double) 100) / (double) recommendedSteps;

        pc = (int) Math.round(pc);
        double per = pc / (double) 100;
        int doughnutColor;
        if (per >= 0.80) {
            doughnutColor = Color.parseColor("#5b921b");
        } else if (per >= 0.50) {
            doughnutColor = Color.parseColor("#fbb116");
        } else if (per >= 0.0) {
            doughnutColor = Color.parseColor("#ff5302");
        } else {
            doughnutColor = Color.parseColor("#d0d0d0");
        }

        Map<String, Integer> doughnutData = new HashMap<>();
        doughnutData.put("GOAL", (int) pc);
        doughnutData.put("COLOR", doughnutColor);
        return doughnutData;
    }
}
