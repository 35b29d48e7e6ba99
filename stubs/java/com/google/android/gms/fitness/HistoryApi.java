// Stand-in for Google Fit (play-services-fitness): history reads answer from the local history, which holds no data.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Collections;

public final class HistoryApi {
    HistoryApi() { }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        return PendingResults.immediatePendingResult(
                new DataReadResult(Collections.emptyList(), Collections.emptyList(), Status.RESULT_SUCCESS));
    }
}
