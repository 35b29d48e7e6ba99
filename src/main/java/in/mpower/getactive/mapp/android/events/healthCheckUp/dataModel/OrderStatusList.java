/*
 * Read-only snapshot of an order's state: ids, patient and address, whether cancel and reschedule
 * are allowed, the current BookingStatus, the collection type and per-status details. statusMap
 * keys each BookingStatus to an OrderStatusDetail with its time, message, agent and schedule, and
 * paramMap groups lists of strings under string keys. Nothing here builds or changes these values;
 * the class has getters only.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.util.List;
import java.util.Map;

public class OrderStatusList {

    private Long orderId;
    private String partnerOrderId;

    private PatientResponse patientDetail;
    private Address address;
    /**
     * Boxed Booleans, so callers must handle null as well as true and false.
     */
    private Boolean canCancle;
    private Boolean canReschedule;
    private Map<BookingStatus, OrderStatusDetail> statusMap;
    private Map<String, List<String>> paramMap;
    private BookingStatus currentStatus;
    private CollectionType collectionType;

    public Long getOrderId() {
        return orderId;
    }

    public String getPartnerOrderId() {
        return partnerOrderId;
    }

    public Map<BookingStatus, OrderStatusDetail> getStatusMap() {
        return statusMap;
    }

    public BookingStatus getCurrentStatus() {
        return currentStatus;
    }

    public PatientResponse getPatientDetail() {
        return patientDetail;
    }

    public Address getAddress() {
        return address;
    }

    public Map<String, List<String>> getParamMap() {
        return paramMap;
    }

    public Boolean getCanCancle() {
        return canCancle;
    }

    public Boolean getCanReschedule() {
        return canReschedule;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    /**
     * Static, so it can exist without an OrderStatusList; each map key holds one of these, with
     * createdAt and scheduledAt kept as unparsed strings.
     */
    public static class OrderStatusDetail {
        private BookingStatus status;
        private String createdAt;
        private String message;
        private AgentDetail agentDetail;
        private String scheduledAt;

        public BookingStatus getStatus() {
            return status;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getMessage() {
            return message;
        }

        public AgentDetail getAgentDetail() {
            return agentDetail;
        }

        public String getScheduledAt() {
            return scheduledAt;
        }
    }
}
