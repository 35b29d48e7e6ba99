// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a line's entries and line styling.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private Mode mode = Mode.LINEAR;
    private boolean drawCircles = true;
    private float lineWidth;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private DashPathEffect highlightDashPathEffect;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }

    public void setMode(Mode mode) { this.mode = mode; }

    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }

    /**
     * Kept as given, unlike MPAndroidChart, which limits the width and converts it to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }

    public void setDrawFilled(boolean filled) { drawFilled = filled; }

    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        highlightDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }
}
