// Stand-in for Google Fit (play-services-fitness): task-based history reads, answered from the local history (no data).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public final class HistoryClient {
    HistoryClient() { }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        return Tasks.forResult(new DataReadResponse(
                new DataReadResult(Collections.emptyList(), Collections.emptyList(), Status.RESULT_SUCCESS)));
    }
}
