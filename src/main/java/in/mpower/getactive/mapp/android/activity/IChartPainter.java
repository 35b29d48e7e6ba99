package in.mpower.getactive.mapp.android.activity;

import android.view.View;

/**
 * Contract for chart representations
 */
public interface IChartPainter {
    /**
     * Paint a Bar Chart
     * @return - the view rendering graph
     */
    public View drawBarChart();

    public View drawSleepBarChart();

    /**
     * Averages come back as ints; implementations decide their units.
     */
    int getDeepAvgTime();

    int getDistAvgTime();

    int getTotalAvgTime();
}
