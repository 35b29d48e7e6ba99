/*
 * Holds a transaction reply: a message, a numeric status and a nested result whose only field is
 * the transaction id.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GATransactionDetails {

    String message;
    TransactionResult result;
    Integer status;

    @Getter
    @AllArgsConstructor
    public static class TransactionResult {
        String txnid;
    }
}
