// Stand-in for Google Fit (play-services-fitness): sensor source lookups; this device has no fitness data sources.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.Collections;

public final class SensorsApi {
    SensorsApi() { }

    public PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client, DataSourcesRequest request) {
        return PendingResults.immediatePendingResult(new DataSourcesResult(Collections.emptyList(), Status.RESULT_SUCCESS));
    }
}
