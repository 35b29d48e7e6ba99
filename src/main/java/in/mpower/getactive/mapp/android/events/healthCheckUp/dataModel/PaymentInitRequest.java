/*
 * Asks to start payment for a checkup event and its selected test profile ids; the fields are set
 * once in the constructor and have no getters.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.util.List;

public class PaymentInitRequest {

    private Integer checkUpEventId;

    private List<Integer> testProfileIds;

    public PaymentInitRequest(Integer checkUpEventId, List<Integer> testProfileIds) {
        this.checkUpEventId = checkUpEventId;
        this.testProfileIds = testProfileIds;
    }
}
