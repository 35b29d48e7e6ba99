// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the type of a bar chart's data sets.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
