/*
 * Sends each analytic event to Firebase Analytics under its Firebase name with its parameter
 * bundle.
 */
package in.mpower.getactive.mapp.android.common.analytics.publishers;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEvent;

public class FirebaseEventPublisherImpl implements AnalyticEventPublisher {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseEventPublisherImpl(FirebaseAnalytics firebaseAnalytics) {
        this.mFirebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public void publishEvent(AppAnalyticEvent analyticEvent) {
        // The user ID is set before every logEvent, so each event is tied to the user the event
        // carries and not to whatever ID was set earlier.
        mFirebaseAnalytics.setUserId(analyticEvent.getUserId());
        mFirebaseAnalytics.logEvent(analyticEvent.getFBEventName(), analyticEvent.getParamsBundle());
    }
}
