/*
 * Turns the chart parameters collected by ChartingParamsBuilder into an AChartEngine stacked bar
 * chart view. createInstance copies every builder value into a new instance's fields, so later
 * builder changes do not affect it. drawBarChart then reads those fields and sizes text from
 * dimension resources into fields inherited from AbstractACECharting. It sets up a renderer for
 * colours, margins, axis labels, pan and zoom, and passes it with the dataset to ChartFactory.
 * Each DataItem becomes one series, stacked at each x position.
 */
package in.mpower.getactive.mapp.android.utils.charting.achartengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.utils.charting.ChartingManager.ChartingParamsBuilder;
import in.mpower.getactive.mapp.android.utils.charting.ChartingManager.ChartingParamsBuilder.DataItem;
import in.mpower.getactive.mapp.android.utils.charting.IChartPainter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart.Type;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Wrapper class provides various utilities to draw charts using AChartEngine.
 * 
 *
 */
@SuppressLint("NewApi")
public class ACEChartingHelper extends AbstractACECharting implements IChartPainter {
	
	private Context _context;
	private double _barSpacing;
	private String _caption, _xTitle, _yTitle;
	private Map<Double, String> _xLabels, _yLabels;
	private DataItem[] _data;
	private int _colorResourceId = Color.BLUE;
	private double _xMin, _xMax, _yMin, _yMax;
	private int _numYLabels;
	
	private ACEChartingHelper() {
		
	}
	
	/**
	 * Draws a bar chart from the given data point list in stacked order.
	 * 
	 *  @return view containing the chart.
	 */
	@Override
	public View drawBarChart() {

		// One series per DataItem; titles stay empty because the legend is hidden further down.
		String[] titles = new String[_data.length];
		int[] colors = new int[_data.length];
		List<double[]> values = new ArrayList<double[]>();
		
		for(int index = 0; index < _data.length; index++) {
			values.add(_data[index].getDataPoints());
			colors[index] = _data[index].getColorResourceId();
			titles[index] = "";
		}
		
		// Text sizes come from dimension resources, so they are in pixels scaled for the screen
		// density; they are stored in inherited fields before the renderer is built.
		_axisTitleTextSize = _context.getResources().getDimension(R.dimen.data_chart_axis_title_text_size);
		_chartTitleTextSize = _context.getResources().getDimension(R.dimen.data_chart_title_text_size);
		_labelsTextSize = _context.getResources().getDimension(R.dimen.data_chart_labels_text_size);
		
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		// The x range runs one past _xMax so the last bar is not cut at the right edge; with _xMax
		// = 6 the axis spans _xMin to 7.
		setChartSettings(renderer, _caption, _xTitle, _yTitle, _xMin, _xMax + 1, _yMin, _yMax, Color.GRAY, _context.getResources().getColor(R.color.darkGray));
		renderer.setMarginsColor(Color.WHITE);
		renderer.setShowLegend(false);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setAxesColor(_context.getResources().getColor(R.color.getactive_data_axes_color));
		renderer.setGridColor(_context.getResources().getColor(R.color.getactive_data_grid_color));
		
		// Adds left, top, right and bottom margins
		int topMargin = (int) _context.getResources().getDimension(R.dimen.data_chart_top_margin);
		int bottomMargin = (int) _context.getResources().getDimension(R.dimen.data_chart_bottom_margin);
		int leftMargin = (int) _context.getResources().getDimension(R.dimen.data_chart_left_margin);
		int rightMargin = (int) _context.getResources().getDimension(R.dimen.data_chart_right_margin);
		// AChartEngine's margin array order is top, left, bottom, right, which is why bottom goes
		// in index 2 and right in index 3.
		int[] rendererMargins = renderer.getMargins();
		rendererMargins[0] = topMargin;
		rendererMargins[1] = leftMargin;
		rendererMargins[2] = bottomMargin;
		rendererMargins[3] = rightMargin;
		renderer.setMargins(rendererMargins);
		
		// Zero numeric x labels leaves only the text labels added from _xLabels, which must be
		// non-null because it is iterated without a check.
		renderer.setXLabels(0);
		Iterator<Entry<Double, String>> it = _xLabels.entrySet().iterator();
		while(it.hasNext()) {
			Entry<Double, String> entry = it.next();
			renderer.addXTextLabel(entry.getKey(), entry.getValue());
		}
		
		// Fixed y labels replace numeric ones; without them the axis gets _numYLabels numeric
		// labels, 5 by the builder's default.
		if(_yLabels != null) {
			it = _yLabels.entrySet().iterator();
			while(it.hasNext()) {
				Entry<Double, String> entry = it.next();
				renderer.addYTextLabel(entry.getKey(), entry.getValue());					
			}
			renderer.setYLabels(0);
		} else {
			renderer.setYLabels(_numYLabels);
		}
		
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsPadding(7f);
		renderer.setLabelsColor(_context.getResources().getColor(R.color.darkGray));
		renderer.setYLabelsColor(0, _context.getResources().getColor(R.color.darkGray));
		renderer.setXLabelsColor(_context.getResources().getColor(R.color.darkGray));
		
		//limiting X-Y axis for pan and zoom
		renderer.setPanEnabled(true, true);
		// Pan and zoom are bounded to the same box as the initial x range, 0 to _xMax + 1
		// horizontally and 0 to _yMax vertically, so the view cannot move past the data.
		renderer.setPanLimits(new double[]{0, _xMax + 1 , 0 , _yMax });
		// Zoom works only along x; the y axis keeps its full scale.
		renderer.setZoomEnabled(true, false);
		renderer.setZoomLimits(new double[]{0, _xMax + 1, 0 , _yMax});
		renderer.setExternalZoomEnabled(true);
		renderer.setPinchZoomEnabled(false);
		renderer.setZoomRate(3.5f);
		renderer.setBarSpacing(_barSpacing);		
		
		View bChart = ChartFactory.getBarChartView(_context, buildBarDataset(titles, values), renderer,
			    Type.STACKED);
		
		return bChart;
	}


	/**
	 * Creates the instance of {@code ACEChartingHelper} from
	 * the input parameters passed in this method.
	 */
	public static ACEChartingHelper createInstance(ChartingParamsBuilder p_params) {
		// The constructor is private, so instances are created only here.
		ACEChartingHelper artistHelper = new ACEChartingHelper();
		
		artistHelper._context = p_params.getContext();
		artistHelper._data = p_params.getDataPoints();
		artistHelper._barSpacing = p_params.getBarSpacing();
		artistHelper._caption = p_params.getCaption();
		
		artistHelper._xLabels = p_params.getXLabels();
		artistHelper._yLabels = p_params.getYLabels();
		artistHelper._numYLabels = p_params.getNumYLabels();
		artistHelper._xMax = p_params.getXMax();
		artistHelper._yMax = p_params.getYMax();
		artistHelper._xMin = p_params.getXMin();
		artistHelper._yMin = p_params.getYMin();
		
		artistHelper._xTitle = p_params.getXTitle();
		artistHelper._yTitle = p_params.getYTitle();
		
		return artistHelper;
	}
}
