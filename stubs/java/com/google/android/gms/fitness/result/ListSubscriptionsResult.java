// Stand-in for Google Fit (play-services-fitness): the recording subscriptions that exist.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;

import java.util.ArrayList;
import java.util.List;

public final class ListSubscriptionsResult implements Result {
    private final List<Subscription> subscriptions;
    private final Status status;

    public ListSubscriptionsResult(List<Subscription> subscriptions, Status status) {
        this.subscriptions = subscriptions;
        this.status = status;
    }

    /**
     * Only this filtered copy exists; the real result also lists all subscriptions without an
     * argument.
     */
    public List<Subscription> getSubscriptions(DataType dataType) {
        List<Subscription> out = new ArrayList<>();
        for (Subscription s : subscriptions) {
            if (dataType.equals(s.getDataType())) out.add(s);
        }
        return out;
    }

    @Override public Status getStatus() { return status; }
}
