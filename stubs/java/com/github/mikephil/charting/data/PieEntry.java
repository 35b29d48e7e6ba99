// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): one pie slice.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value) { super(0f, value); }
}
