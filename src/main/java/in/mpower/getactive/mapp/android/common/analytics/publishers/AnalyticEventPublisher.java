/*
 * A destination that analytics events are handed to for sending.
 */
package in.mpower.getactive.mapp.android.common.analytics.publishers;

import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEvent;

public interface AnalyticEventPublisher {
    void publishEvent(AppAnalyticEvent analyticEvent);
}
