// Stand-in for Google Fit (play-services-fitness): task-based sensor access; no data sources exist, listeners are kept until removed.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SensorsClient {
    private static final Set<OnDataPointListener> LISTENERS = ConcurrentHashMap.newKeySet();

    SensorsClient() { }

    public Task<List<DataSource>> findDataSources(DataSourcesRequest request) {
        // Always empty here, unlike Fit, which lists the matching sources.
        return Tasks.forResult(Collections.<DataSource>emptyList());
    }

    /**
     * The listener is stored but never receives data points.
     */
    public Task<Void> add(SensorRequest request, OnDataPointListener listener) {
        LISTENERS.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> remove(OnDataPointListener listener) {
        return Tasks.forResult(LISTENERS.remove(listener));
    }
}
