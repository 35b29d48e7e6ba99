// Stand-in for AChartEngine (org.achartengine): point shapes.
package org.achartengine.chart;

public enum PointStyle { CIRCLE }
