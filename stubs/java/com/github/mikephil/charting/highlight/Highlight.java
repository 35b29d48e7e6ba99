// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a highlighted value, by x and data set.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }
}
