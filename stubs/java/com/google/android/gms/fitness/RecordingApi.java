// Stand-in for Google Fit (play-services-fitness): recording subscriptions, kept in memory for this process.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RecordingApi {
    /**
     * One set serves the whole process, ignoring the client's account, and is lost when the
     * process ends; Fit keeps subscriptions per app and account across restarts.
     */
    final Set<DataType> subscribed = new LinkedHashSet<>();

    RecordingApi() { }

    public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        return PendingResults.immediatePendingResult(subscribed.add(dataType)
                ? Status.RESULT_SUCCESS : new Status(FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
    }

    public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType) {
        subscribed.remove(dataType);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<ListSubscriptionsResult> listSubscriptions(GoogleApiClient client, DataType dataType) {
        List<Subscription> list = new ArrayList<>();
        for (DataType type : subscribed) {
            if (type.equals(dataType)) list.add(new Subscription(type));
        }
        return PendingResults.immediatePendingResult(new ListSubscriptionsResult(list, Status.RESULT_SUCCESS));
    }
}
