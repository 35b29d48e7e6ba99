// Stand-in for AChartEngine (org.achartengine): a titled list of category values.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) { this.title = title; }

    public synchronized void add(double value) { values.add(value); }

    /** The k-th value becomes the point (k + 1, value): bars sit at x = 1..n, as the callers' x range (min, max + 1) expects. */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(title);
        for (int k = 0; k < values.size(); k++) series.add(k + 1, values.get(k));
        return series;
    }
}
