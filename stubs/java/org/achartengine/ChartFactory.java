// Stand-in for AChartEngine (org.achartengine): builds chart views from a dataset and its renderer.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() { }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("the dataset and the renderer need one renderer per series");
        }
        // The view keeps this chart but paints nothing, while the library's view draws the bars.
        return new GraphicalView(context, new BarChart(dataset, renderer, type));
    }
}
