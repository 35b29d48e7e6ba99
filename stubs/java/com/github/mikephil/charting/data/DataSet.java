// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a labelled list of entries with their colours and value/legend styling.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    protected List<T> values;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private boolean drawIcons = true;
    private float valueTextSize;
    private float formSize;
    private float formLineWidth;
    private DashPathEffect formLineDashEffect;

    public DataSet(List<T> values, String label) {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
    }

    public void setValues(List<T> values) { this.values = values; }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setDrawIcons(boolean enabled) { drawIcons = enabled; }

    /**
     * Kept as given, unlike MPAndroidChart, which converts the size from dp to pixels.
     */
    public void setValueTextSize(float size) { valueTextSize = size; }

    public void setFormSize(float size) { formSize = size; }

    public void setFormLineWidth(float width) { formLineWidth = width; }

    public void setFormLineDashEffect(DashPathEffect effect) { formLineDashEffect = effect; }
}
