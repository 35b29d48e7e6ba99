package in.mpower.getactive.mapp.android.utils.charting;

import android.view.View;

/**
 * This interface defines various charting implementations
 * that can be used to chart data points.
 * 
 *
 */
public interface IChartPainter {
	
	/**
	 * Gets the view of a {@code BarChart}
	 */
    public View drawBarChart();
}
