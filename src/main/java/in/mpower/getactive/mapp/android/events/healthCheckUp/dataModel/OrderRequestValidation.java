package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

/**
 * Result of checking an order: valid when built without a message, otherwise the message to show.
 */
public class OrderRequestValidation {

    private String errorMessage;

    public OrderRequestValidation() {
    }

    public OrderRequestValidation(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
