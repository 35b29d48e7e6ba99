// Stand-in for AChartEngine (org.achartengine): how one series is styled.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color;
    private PointStyle pointStyle;
    private boolean fillPoints;
    private float lineWidth;
    private boolean displayChartValues;
    private boolean fillBelowLine;

    /**
     * These styles are only stored and no drawing reads them, unlike the library's series
     * renderer.
     */
    public void setColor(int color) { this.color = color; }

    public void setPointStyle(PointStyle style) { pointStyle = style; }

    public void setFillPoints(boolean fill) { fillPoints = fill; }

    public void setLineWidth(float width) { lineWidth = width; }

    public void setDisplayChartValues(boolean display) { displayChartValues = display; }

    public void setFillBelowLine(boolean fill) { fillBelowLine = fill; }
}
