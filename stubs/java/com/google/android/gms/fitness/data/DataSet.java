// Stand-in for Google Fit (play-services-fitness): the data points of one source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    DataSet(DataSource dataSource) { this.dataSource = dataSource; }

    /**
     * No null check here; Fit rejects a null source.
     */
    public static DataSet create(DataSource dataSource) { return new DataSet(dataSource); }

    public DataPoint createDataPoint() { return new DataPoint(dataSource); }

    public void add(DataPoint dataPoint) { dataPoints.add(dataPoint); }

    public DataType getDataType() { return dataSource.getDataType(); }

    public List<DataPoint> getDataPoints() { return Collections.unmodifiableList(dataPoints); }
}
