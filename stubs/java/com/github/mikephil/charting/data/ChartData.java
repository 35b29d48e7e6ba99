// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the data sets a chart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {
    protected final List<T> dataSets;

    protected ChartData(List<T> dataSets) { this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets; }

    public int getDataSetCount() { return dataSets.size(); }

    public T getDataSetByIndex(int index) { return index < 0 || index >= dataSets.size() ? null : dataSets.get(index); }

    /** The data sets are read when drawn, and nothing is drawn, so there is nothing to recompute. */
    public void notifyDataChanged() { }
}
