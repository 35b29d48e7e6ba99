/*
 * Orders transactions by comparing their date strings alphabetically, earliest text first.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import java.util.Comparator;

class TransactionDateComparator implements Comparator<PointsTransactionInfo> {
    final PointInfo pointInfo;

    TransactionDateComparator(PointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }

    @Override
    public int compare(PointsTransactionInfo o1, PointsTransactionInfo o2) {
        return o1.getDate().compareTo(o2.getDate());
    }
}
