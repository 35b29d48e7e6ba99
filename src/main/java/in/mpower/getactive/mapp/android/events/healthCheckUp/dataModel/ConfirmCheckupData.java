/*
 * Bundles an order request, its checkup event and the selected tests. The constructor stores the
 * three references as given, and the getters return them unchanged.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.util.List;

public class ConfirmCheckupData {

    OrderRequest orderRequest;
    CheckUpEventResponse checkUpEventResponse;
    /**
     * The list is kept as the caller's own reference, not copied, so later changes to that list
     * show through getTestsSelected.
     */
    List<TestProfileDetail> testsSelected;

    public ConfirmCheckupData(OrderRequest orderRequest, CheckUpEventResponse checkUpEventResponse, List<TestProfileDetail> testsSelected) {
        this.orderRequest = orderRequest;
        this.checkUpEventResponse = checkUpEventResponse;
        this.testsSelected = testsSelected;
    }

    public OrderRequest getOrderRequest() {
        return orderRequest;
    }

    public CheckUpEventResponse getCheckUpEventResponse() {
        return checkUpEventResponse;
    }

    public List<TestProfileDetail> getTestsSelected() {
        return testsSelected;
    }
}
