// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a plain pie/donut chart view keeping its hole, rotation and label settings.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

/**
 * Each setting is only stored; no slices are drawn and no touch rotates the chart, unlike
 * MPAndroidChart.
 */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor;
    private float holeRadiusPercent;
    private int transparentCircleColor;
    private int transparentCircleAlpha;
    private float transparentCircleRadiusPercent;
    private boolean drawCenterText = true;
    private float rotationAngle;
    private boolean rotationEnabled = true;
    private int entryLabelColor;
    private float entryLabelTextSize;

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setHoleColor(int color) { holeColor = color; }

    public void setHoleRadius(float percent) { holeRadiusPercent = percent; }

    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }

    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadiusPercent = percent; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setRotationAngle(float angle) { rotationAngle = angle; }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    public void setEntryLabelColor(int color) { entryLabelColor = color; }

    public void setEntryLabelTextSize(float size) { entryLabelTextSize = size; }
}
