package in.mpower.getactive.mapp.android.utils.charting;

import android.content.Context;

import in.mpower.getactive.mapp.android.utils.charting.achartengine.ACEChartingHelper;

import java.util.Map;

/**
 * Manages data charting within GetActive Mapp.
 * Right now, it acts as a simple proxy for {@link ACEChartingHelper} implementation detail.
 *
 */
public class ChartingManager
{	
	/**
	 * Returns the instance to a helper for charting within GetActive
	 */
	public static IChartPainter getChartingHelper(ChartingParamsBuilder p_params)
	{
		// Each call builds a fresh helper from the builder's current values. Later setter calls do
		// not reach an existing helper.
		return ACEChartingHelper.createInstance(p_params);
	}
	
	/**
	 * Builds the set of parameters that will be used to draw 
	 * the chart.
	 *
	 */
	public static class ChartingParamsBuilder {		
		
		/**
		 * Defaults: 5 Y labels, used only when no yLabels map is set, and bar spacing 0.5. xMax
		 * and yMax start at 0, so with no setter the X axis spans 0 to 1 and the Y range is empty.
		 */
		private int _numYLabels = 5;
		private String _caption, _xTitle, _yTitle;
		private Map<Double, String> _xLabels, _yLabels;
		private Context _context;
		private DataItem[] _dataPoints;
		private double _xMin = 0, _xMax, _yMin = 0, _yMax, _barSpacing = 0.5;
		
		
		/**
		 * The data array is kept by reference. Its length decides how many series are stacked.
		 */
		public ChartingParamsBuilder (Context p_context, DataItem[] p_data) {
			_context = p_context;
			_dataPoints = p_data;
		}
		
		// Accessor methods
		public Context getContext() {
			return _context;
		}
		
		public DataItem[] getDataPoints() {
			return _dataPoints;
		}
		
		public String getCaption() {
			return _caption;
		}
		
		public ChartingParamsBuilder caption(String _caption) {
			this._caption = _caption;
			return this;
		}
		
		public String getXTitle() {
			return _xTitle;
		}

		public ChartingParamsBuilder xTitle(String _xTitle) {
			this._xTitle = _xTitle;
			return this;
		}

		public String getYTitle() {
			return _yTitle;
		}

		public ChartingParamsBuilder yTitle(String _yTitle) {
			this._yTitle = _yTitle;
			return this;
		}

		public Map<Double, String> getXLabels() {
			return _xLabels;
		}

		/**
		 * Sets the labels along X-axis to be shown available for a data chart. 
		 * If the labels along X-axis is a set of categories, then this map will provide
		 * the index of the categories and their respective names.
		 */
		public ChartingParamsBuilder xLabels(Map<Double, String> _xLabels) {
			// Must be set before drawing, because the helper iterates this map without a null
			// check. Keys are X positions and values are the text shown there.
			this._xLabels = _xLabels;
			return this;
		}

		public Map<Double, String> getYLabels() {
			return _yLabels;
		}
		
		/**
		 * Sets the labels along Y-axis to be a set of pre-defined labels. The labels shown along
		 * the Y-axis will be picked to be in order of the keys within the map. If this is not set,
		 * then the number of Y Labels will be provided by the {@code getNumYLabels} which defaults
		 * to 5 labels.
		 */
		public ChartingParamsBuilder yLabels(Map<Double, String> _yLabels) {
			// When set, numYLabels is ignored and automatic Y labels are turned off.
			this._yLabels = _yLabels;
			return this;
		}

		public double getXMin() {
			return _xMin;
		}

		public ChartingParamsBuilder xMin(double _xMin) {
			this._xMin = _xMin;
			return this;
		}

		public double getXMax() {
			return _xMax;
		}

		public ChartingParamsBuilder xMax(double _xMax) {
			this._xMax = _xMax;
			return this;
		}

		public double getYMin() {
			return _yMin;
		}

		public ChartingParamsBuilder yMin(double _yMin) {
			this._yMin = _yMin;
			return this;
		}

		public double getYMax() {
			return _yMax;
		}

		public ChartingParamsBuilder yMax(double _yMax) {
			this._yMax = _yMax;
			return this;
		}

		public double getBarSpacing() {
			return _barSpacing;
		}

		public ChartingParamsBuilder barSpacing(double _barSpacing) {
			this._barSpacing = _barSpacing;
			return this;
		}

		public int getNumYLabels() {
			return _numYLabels;
		}

		/**
		 * Only used when yLabels is null.
		 */
		public ChartingParamsBuilder numYLabels(int numYLabels) {
			this._numYLabels = numYLabels;
			return this;
		}
		
		/**
		 * Definition of an data item for data chart. Each data item has a set of
		 * data points and the color within which it will be charted.
		 * 
		 *
		 */
		public static class DataItem {
			
			private double[] _dataPoints;
			private int _colorResourceId;
			
			/**
			 * Items are stacked in one chart, so point i of every item shares the same X position.
			 */
			public DataItem (double[] p_dataPoints, int p_resourceId) {
				_dataPoints = p_dataPoints;
				_colorResourceId = p_resourceId;
			}
			
			public double[] getDataPoints() {
				return _dataPoints;
			}
			
			public int getColorResourceId() {
				return _colorResourceId;
			}
		}
	}
}
