package in.mpower.getactive.mapp.android.activity.achartengine;

import java.util.List;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The Class AbstractACECharting.
 */
public abstract class AbstractACECharting {

	/** The _axis title text size. */
	protected float _axisTitleTextSize = 18;

	/** The _chart title text size. */
	protected float _chartTitleTextSize = 25;

	/** The _labels text size. */
	protected float _labelsTextSize = 15;

	/**
	 * Builds a renderer with the configured text sizes and one series
	 * renderer per given color.
	 * 
	 * @param colors
	 * @return
	 */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {

		// Text sizes are read from the fields at this call, so a subclass must set them beforehand
		// to take effect.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		// setting the axis tile font size
		renderer.setAxisTitleTextSize(_axisTitleTextSize);
		// setting the chart title font size
		renderer.setChartTitleTextSize(_chartTitleTextSize);
		// setting the axis label font size
		renderer.setLabelsTextSize(_labelsTextSize);

		XYSeriesRenderer r = null;
		int length = colors.length;

		// One series renderer per colour, in order. It must line up with the series order of the
		// dataset built alongside.
		for (int i = 0; i < length; i++) {

			r = new XYSeriesRenderer();

			// setting the color for the data point
			r.setColor(colors[i]);
			// adding data point to renderer

			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Sets the chart settings.
	 * 
	 * @param renderer
	 *            the renderer
	 * @param title
	 *            the title
	 * @param xTitle
	 *            the x title
	 * @param yTitle
	 *            the y title
	 * @param xMin
	 *            the x min
	 * @param xMax
	 *            the x max
	 * @param yMin
	 *            the y min
	 * @param yMax
	 *            the y max
	 * @param axesColor
	 *            the axes color
	 * @param labelsColor
	 *            the labels color
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor,
			int labelsColor) {

		// setting chart title
		renderer.setChartTitle(title);
		// setting title for x-axis
		renderer.setXTitle(xTitle);
		// An empty string leaves the y axis without a title.
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * This method is responsible to populate the data format as required by the
	 * API.
	 * 
	 * @param titles
	 * @param data
	 * @return
	 */
	protected XYMultipleSeriesDataset buildBarDataset(String[] titles,
			List<double[]> data) {

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// The series count comes from titles; data must hold at least as many arrays, or get(i)
		// fails.
		int length = titles.length;

		for (int i = 0; i < length; i++) {
			// adding the y values
			CategorySeries series = new CategorySeries(titles[i]);
			double[] v = data.get(i);
			// length of value array.
			int seriesLength = v.length;
			for (int k = 0; k < seriesLength; k++) {
				// adding the y value to x-axis position
				series.add(v[k]);
			}
			// Each array becomes one series; its values are placed in array order along x.
			dataset.addSeries(series.toXYSeries());
		}

		return dataset;
	}
}
