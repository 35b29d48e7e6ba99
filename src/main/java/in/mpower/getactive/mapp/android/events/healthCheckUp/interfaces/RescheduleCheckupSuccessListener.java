/*
 * Callback handing over the order response after a checkup has been rescheduled successfully.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderResponse;

public interface RescheduleCheckupSuccessListener {
    public void rescheduleCheckupSuccess(OrderResponse orderResponse);
}
