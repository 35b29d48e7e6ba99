// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the single slice set of a pie chart.
package com.github.mikephil.charting.data;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) { super(Collections.singletonList(dataSet)); }
}
