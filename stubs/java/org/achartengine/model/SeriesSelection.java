// Stand-in for AChartEngine (org.achartengine): the series point under a touch.
package org.achartengine.model;

public class SeriesSelection {
    private final int seriesIndex;
    private final int pointIndex;
    private final double xValue;
    private final double value;

    public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
        this.seriesIndex = seriesIndex;
        this.pointIndex = pointIndex;
        this.xValue = xValue;
        this.value = value;
    }

    /**
     * Only the x value has a getter here, while the library's class also exposes the series index,
     * point index and value.
     */
    public double getXValue() { return xValue; }
}
