// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): an axis: labels, grid, axis line, minimum and label formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter valueFormatter;
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private int labelCount;
    private boolean forceLabels;
    private int axisLineColor;
    private float axisLineWidth;
    private float axisMinimum;
    private boolean customAxisMin;
    private float axisMaximum;
    private boolean customAxisMax;

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setLabelCount(int count) { setLabelCount(count, false); }

    /**
     * The count is kept as given, unlike MPAndroidChart, which clamps it to 2 through 25, so 30
     * stays 30 here.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public void setAxisLineWidth(float width) { axisLineWidth = width; }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    /** No limit lines are kept, so there is nothing to remove. */
    public void removeAllLimitLines() { }
}
