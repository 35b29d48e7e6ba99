/*
 * Reply to placing an order: the numeric order id, the partner's order id and an OrderStatusList
 * holding the order's full status details.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class OrderResponse {

    private Long orderId;
    private String partnerOrderId;
    private OrderStatusList statusList;

    public Long getOrderId() {
        return orderId;
    }

    public String getPartnerOrderId() {
        return partnerOrderId;
    }

    public OrderStatusList getStatusList() {
        return statusList;
    }
}
