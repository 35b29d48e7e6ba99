// Stand-in for Google Fit (play-services-fitness): the data sets aggregated over one time interval.
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Bucket {
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final String activity;
    private final List<DataSet> dataSets;

    public static final int TYPE_TIME = 1;
    public static final int TYPE_ACTIVITY_TYPE = 3;

    public Bucket(long startTimeMillis, long endTimeMillis, String activity, List<DataSet> dataSets) {
        this.activity = activity;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.dataSets = dataSets;
    }

    /**
     * The end time is stored, but this stub has no getEndTime, unlike Fit's Bucket, which has one.
     */
    public long getStartTime(TimeUnit unit) { return unit.convert(startTimeMillis, TimeUnit.MILLISECONDS); }

    /** The activity of an activity-type bucket, otherwise null. */
    public String getActivity() { return activity; }

    public List<DataSet> getDataSets() { return dataSets; }

    public DataSet getDataSet(DataType dataType) {
        for (DataSet set : dataSets) {
            if (set.getDataType().equals(dataType)) return set;
        }
        return null;
    }
}
