// Stand-in for AChartEngine (org.achartengine): the chart-wide settings: titles, axis ranges, labels, colours, margins, pan and zoom.
package org.achartengine.renderer;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private String chartTitle, xTitle, yTitle;
    private float chartTitleTextSize, axisTitleTextSize, labelsTextSize;
    private Typeface textTypeface;
    private double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
    private int axesColor, labelsColor, xLabelsColor, gridColor;
    private final Map<Integer, Integer> yLabelsColors = new TreeMap<>();
    private int marginsColor, backgroundColor;
    private boolean showLegend = true;
    private int[] margins = new int[4];
    private int xLabels, yLabels;
    private final Map<Double, String> xTextLabels = new TreeMap<>(), yTextLabels = new TreeMap<>();
    private Paint.Align xLabelsAlign, yLabelsAlign;
    private float xLabelsPadding, yLabelsPadding;
    private boolean panXEnabled = true, panYEnabled = true, zoomXEnabled = true, zoomYEnabled = true;
    private boolean externalZoomEnabled, pinchZoomEnabled;
    private double[] panLimits, zoomLimits;
    private float zoomRate;
    private double barSpacing;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }

    public int getSeriesRendererCount() { return renderers.size(); }

    /**
     * Every setting below is only stored and nothing reads it back, so none of it changes what is
     * shown, unlike the library, where these settings shape the drawn chart, its axes, labels, pan
     * and zoom.
     */
    public void setChartTitle(String title) { chartTitle = title; }

    public void setXTitle(String title) { xTitle = title; }

    public void setYTitle(String title) { yTitle = title; }

    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }

    public void setTextTypeface(Typeface typeface) { textTypeface = typeface; }

    public void setXAxisMin(double min) { xAxisMin = min; }

    public void setXAxisMax(double max) { xAxisMax = max; }

    public void setYAxisMin(double min) { yAxisMin = min; }

    public void setYAxisMax(double max) { yAxisMax = max; }

    public void setAxesColor(int color) { axesColor = color; }

    public void setLabelsColor(int color) { labelsColor = color; }

    public void setXLabelsColor(int color) { xLabelsColor = color; }

    public void setYLabelsColor(int scale, int color) { yLabelsColors.put(scale, color); }

    public void setGridColor(int color) { gridColor = color; }

    public void setMarginsColor(int color) { marginsColor = color; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    public void setShowLegend(boolean show) { showLegend = show; }

    /** Top, left, bottom, right; the returned array is the renderer's own. */
    public int[] getMargins() { return margins; }

    public void setMargins(int[] margins) { this.margins = margins; }

    public void setXLabels(int count) { xLabels = count; }

    public void setYLabels(int count) { yLabels = count; }

    public synchronized void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }

    public synchronized void addYTextLabel(double y, String text) { yTextLabels.put(y, text); }

    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }

    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }

    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }

    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
    }

    public void setPanLimits(double[] limits) { panLimits = limits; }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
        zoomYEnabled = enabledY;
    }

    public void setZoomLimits(double[] limits) { zoomLimits = limits; }

    public void setExternalZoomEnabled(boolean enabled) { externalZoomEnabled = enabled; }

    public void setPinchZoomEnabled(boolean enabled) { pinchZoomEnabled = enabled; }

    public void setZoomRate(float rate) { zoomRate = rate; }

    public void setBarSpacing(double spacing) { barSpacing = spacing; }
}
