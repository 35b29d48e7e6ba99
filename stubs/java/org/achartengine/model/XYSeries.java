// Stand-in for AChartEngine (org.achartengine): a titled series of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) { this.title = title; }

    public synchronized void add(double x, double y) { points.add(new double[]{x, y}); }
}
