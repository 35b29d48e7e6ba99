// Stand-in for Google Fit (play-services-fitness): sensor source lookups; the phone has Fit's step-count source.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.ArrayList;
import java.util.List;

public final class SensorsApi {
    SensorsApi() { }

    /** The phone's step counts, as Fit derives them from its step sensor, match a lookup for derived step-count deltas. */
    public PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client, DataSourcesRequest request) {
        List<DataSource> found = new ArrayList<>();
        for (int type : request.getDataSourceTypes()) {
            if (type == DataSource.TYPE_DERIVED && request.getDataTypes().contains(DataType.TYPE_STEP_COUNT_DELTA)) {
                found.add(new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_DERIVED)
                        .setAppPackageName("com.google.android.gms").setStreamName("estimated_steps").build());
            }
        }
        return PendingResults.immediatePendingResult(new DataSourcesResult(found, Status.RESULT_SUCCESS));
    }
}
