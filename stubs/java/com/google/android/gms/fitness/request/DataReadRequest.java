// Stand-in for Google Fit (play-services-fitness): a history read: what to aggregate, how to bucket it and over which time range.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds aggregate reads only; the real builder's read calls for raw data are absent.
 */
public final class DataReadRequest {
    private final List<Object> aggregatedInputs;
    private final List<DataType> aggregatedOutputs;
    private final long bucketDurationMillis;
    private final boolean bucketByActivityType;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private DataReadRequest(Builder b) {
        aggregatedInputs = new ArrayList<>(b.inputs);
        aggregatedOutputs = new ArrayList<>(b.outputs);
        bucketDurationMillis = b.bucketDurationMillis;
        bucketByActivityType = b.bucketByActivityType;
        startTimeMillis = b.startTimeMillis;
        endTimeMillis = b.endTimeMillis;
    }

    public long getStartTime(TimeUnit unit) { return unit.convert(startTimeMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(endTimeMillis, TimeUnit.MILLISECONDS); }

    public long getBucketDuration(TimeUnit unit) { return unit.convert(bucketDurationMillis, TimeUnit.MILLISECONDS); }

    public int getBucketType() { return bucketByActivityType ? Bucket.TYPE_ACTIVITY_TYPE : Bucket.TYPE_TIME; }

    /** What each aggregate reads: a DataSource or a DataType, in the order they were added. */
    public List<Object> getAggregatedInputs() { return aggregatedInputs; }

    /** The output type of each aggregate, in the same order. */
    public List<DataType> getAggregatedOutputs() { return aggregatedOutputs; }

    public static final class Builder {
        private final List<Object> inputs = new ArrayList<>();
        private final List<DataType> outputs = new ArrayList<>();
        private long bucketDurationMillis;
        private boolean bucketByActivityType;
        private long startTimeMillis;
        private long endTimeMillis;

        public Builder aggregate(DataSource source, DataType outputType) { inputs.add(source); outputs.add(outputType); return this; }

        /**
         * The input type is not checked as aggregatable, as the real builder does.
         */
        public Builder aggregate(DataType inputType, DataType outputType) { inputs.add(inputType); outputs.add(outputType); return this; }

        /**
         * No check for a positive duration or an earlier bucketing choice, which the real builder
         * rejects; after bucketByActivityType the flag stays set.
         */
        public Builder bucketByTime(int duration, TimeUnit unit) { bucketDurationMillis = unit.toMillis(duration); return this; }

        /** Buckets by activity type, dropping activity stretches shorter than the given duration. */
        public Builder bucketByActivityType(int minDuration, TimeUnit unit) {
            bucketByActivityType = true;
            bucketDurationMillis = unit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startTimeMillis = unit.toMillis(start);
            endTimeMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            if (startTimeMillis <= 0 || endTimeMillis <= startTimeMillis) throw new IllegalStateException("Invalid time range");
            if (inputs.isEmpty()) throw new IllegalStateException("Must add at least one data source");
            return new DataReadRequest(this);
        }
    }
}
