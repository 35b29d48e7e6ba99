// Stand-in for Google Fit (play-services-fitness): history reads sum the step counts held for the account in Google's
// cloud (the store the Fit REST stand-in, stub.backend.GoogleFitRoutes, fills) into the requested time buckets.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.internal.LocalClient;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class HistoryApi {
    /** The store: step points {start ms, end ms, steps} per account token; a JDK-typed value, so every class loader shares it. */
    private static final String STORE = "com.google.android.gms.fitness.steps";

    HistoryApi() { }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        return PendingResults.immediatePendingResult(read(LocalClient.token(client, Fitness.HISTORY_API), request));
    }

    /** A step point counts in the bucket its start falls in; activity-type buckets find no activity segments here. */
    @SuppressWarnings("unchecked")
    static DataReadResult read(String token, DataReadRequest request) {
        List<long[]> points = token == null ? null : ((Map<String, List<long[]>>) System.getProperties()
                .computeIfAbsent(STORE, k -> new ConcurrentHashMap<String, List<long[]>>())).get(token);
        List<Bucket> buckets = new ArrayList<>();
        long step = request.getBucketDuration(TimeUnit.MILLISECONDS), end = request.getEndTime(TimeUnit.MILLISECONDS);
        for (long from = request.getStartTime(TimeUnit.MILLISECONDS); request.getBucketType() == Bucket.TYPE_TIME && from < end; from += step) {
            long to = Math.min(from + step, end);
            List<DataSet> sets = new ArrayList<>();
            for (int i = 0; i < request.getAggregatedOutputs().size(); i++) {
                DataType type = request.getAggregatedOutputs().get(i);
                Object in = request.getAggregatedInputs().get(i);
                DataSet set = DataSet.create(in instanceof DataSource ? (DataSource) in : new DataSource.Builder().setDataType(type)
                        .setType(DataSource.TYPE_DERIVED).setAppPackageName("com.google.android.gms").setStreamName("aggregated").build());
                int steps = 0;
                for (long[] p : points == null || !type.equals(DataType.AGGREGATE_STEP_COUNT_DELTA) ? Collections.<long[]>emptyList() : points) {
                    if (p[0] >= from && p[0] < to) steps += (int) p[2];
                }
                if (steps > 0) {
                    DataPoint point = set.createDataPoint();
                    point.getValue(Field.FIELD_STEPS).setInt(steps);
                    set.add(point);
                }
                sets.add(set);
            }
            buckets.add(new Bucket(from, to, null, sets));
        }
        return new DataReadResult(buckets, Collections.<DataSet>emptyList(), Status.RESULT_SUCCESS);
    }
}
