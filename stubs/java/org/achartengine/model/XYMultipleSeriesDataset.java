// Stand-in for AChartEngine (org.achartengine): the series of one chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(XYSeries s) { series.add(s); }

    public synchronized int getSeriesCount() { return series.size(); }
}
