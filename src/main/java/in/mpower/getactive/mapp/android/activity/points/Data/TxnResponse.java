/*
 * Holds the fields of a points-transaction response: running totals, the registration date, new
 * transactions and the ids of cancelled ones.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import java.util.List;

public class TxnResponse {
    /**
     * Each total defaults to 0 when nothing sets it, while the two lists stay null.
     */
    private long totalPoints = 0;
    private long yearPoints = 0;
    private long userRegnDate = 0;
    private List<PointsTransactionInfo> txns;
    private List<String> cancelledTxns;


    public long getTotalPoints() {
        return totalPoints;
    }

    public long getYearPoints() {
        return yearPoints;
    }

    public long getUserRegnDate() {
        return userRegnDate;
    }

    public List<PointsTransactionInfo> getTxns() {
        return txns;
    }

    public List<String> getCancelledTxns() {
        return cancelledTxns;
    }
}
