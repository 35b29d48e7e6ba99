// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a y axis: zero line and top/bottom space.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawZeroLine;
    private float spacePercentTop;
    private float spacePercentBottom;

    public void setDrawZeroLine(boolean enabled) { drawZeroLine = enabled; }

    /** Space above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) { spacePercentTop = percent; }

    public void setSpaceBottom(float percent) { spacePercentBottom = percent; }

    @Deprecated
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) setAxisMinimum(0f);
    }
}
