/*
 * Receives each built analytics event for delivery, once per publish call.
 */
package in.mpower.getactive.mapp.android.common.analytics.api;

public interface AppAnalyticEventHandler {

    void handelAnalyticEvent(AppAnalyticEvent appAnalyticEvent);
}
