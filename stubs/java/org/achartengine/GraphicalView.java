// Stand-in for AChartEngine (org.achartengine): a plain chart view holding its chart; it draws nothing beyond the View default, so no point lies under a touch.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {
    private final BarChart chart;

    public GraphicalView(Context context, BarChart chart) {
        super(context);
        this.chart = chart;
    }

    /** Nothing is drawn, so no series point is ever under the last touch. */
    public SeriesSelection getCurrentSeriesAndPoint() { return null; }

    public void zoomIn() { repaint(); }

    public void zoomIn(int pivotX) { repaint(); }

    public void zoomReset() { repaint(); }

    public void repaint() { postInvalidate(); }
}
