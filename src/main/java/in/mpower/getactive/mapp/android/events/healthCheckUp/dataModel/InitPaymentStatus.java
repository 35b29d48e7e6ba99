/*
 * Three outcomes of starting a payment, carried in PaymentInitResponse's status field.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public enum InitPaymentStatus {
    CONTINUE_PAYMENT,
    CONTINUE_ORDER,
    ERROR
}
