/*
 * Forwards each analytics event to a list of publishers; the constructor fills the list with one
 * Firebase publisher created from the given context. Publishers receive the event in list order,
 * and an exception from one publisher stops delivery to the rest and propagates to the caller.
 */
package in.mpower.getactive.mapp.android.common.analytics.api;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.mpower.getactive.mapp.android.common.analytics.publishers.AnalyticEventPublisher;
import in.mpower.getactive.mapp.android.common.analytics.publishers.FirebaseEventPublisherImpl;

import java.util.ArrayList;
import java.util.List;

public class AppAnalyticEventHandlerImpl implements AppAnalyticEventHandler {

    private final List<AnalyticEventPublisher> publisherList;

    public AppAnalyticEventHandlerImpl(Context context) {
        this.publisherList = new ArrayList<>();

        FirebaseEventPublisherImpl firebaseAnalytic = new FirebaseEventPublisherImpl(FirebaseAnalytics.getInstance(context));
        this.publisherList.add(firebaseAnalytic);

    }

    @Override
    public void handelAnalyticEvent(AppAnalyticEvent appAnalyticEvent) {
        for (AnalyticEventPublisher publisher : publisherList) {
            publisher.publishEvent(appAnalyticEvent);
        }
    }
}
