/*
 * Callback fired when the user presses a feedback reason, passing that reason item.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReasonItem;

public interface FeedbackReasonListener {
    public void didReasonPressed(ReasonItem reasonItem);
}
