/*
 * Realm model for a single points transaction, with static helpers that query, sum, bulk-save and
 * delete transactions in the activity Realm. Range queries filter on the numeric dateEpoch field,
 * while the string date serves only as a display and sort value. An unknown ref-type string falls
 * back to UNKNOWN, and a missing description falls back to the generic text for the ref type.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class PointsTransactionInfo extends RealmObject {
    /**
     * Primary key: saving a transaction whose id already exists overwrites it, and delete looks
     * rows up by this id.
     */
    @PrimaryKey
    private String id;

    private String description;
    private String refType;
    private String refValue;
    private String txnType;
    private String date;
    /**
     * Time value used by the range queries below; start is inclusive and end exclusive.
     */
    private long dateEpoch;
    private long points;
    private long created;

    private String userId;




    public void setDate(String date) {
        this.date = date;
    }

    public void setDateEpoch(long dateEpoch) {
        this.dateEpoch = dateEpoch;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public PointsTransactionInfo() {
        // Starts with no description, so getDescription falls back to the text derived from the
        // ref type.
        description = null;
    }

    public long getDateEpoch() {
        return dateEpoch;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Enum.valueOf throws if the stored string is not exactly "ADD" or is null.
     */
    public TXN_TYPE getTxnType() {
        return TXN_TYPE.valueOf(this.txnType);
    }



    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    /**
     * Any unrecognised or null ref-type string is mapped to UNKNOWN instead of throwing.
     */
    public TXN_REFTYPE getRefType() {
        try {
            return TXN_REFTYPE.valueOf(this.refType);
        } catch (Exception e) {
            return TXN_REFTYPE.UNKNOWN;
        }
    }

    /**
     * Example: with no stored description and refType "STEPS", this returns "Daily steps".
     */
    public String getDescription() {
        if(description != null) return this.description;
        return TXN_REFTYPE.getDesc(getRefType());
    }

    public String getRefValue() {
        return refValue;
    }

    public long getPoints() {
        return points;
    }

    /**
     * Takes an int and widens it to the long field.
     */
    public void setPoints(int points) {
        this.points = points;
    }

    public String getDate() {
        return date;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    void save() {
        RealmObjectBase.save(this, ActivityRealmModule.getRealmConfig());

    }

    /**
     * Sums points over the half-open range [startTime, endTime): with transactions at 100, 200 and
     * 300 worth 5, 7 and 9, a range of 100 to 300 gives 12.
     */
    public static long getTotalPoints(long startTime, long endTime) {
        return RealmObjectBase.executeStatement(realm -> realm.where(PointsTransactionInfo.class).beginGroup().
                        greaterThanOrEqualTo("dateEpoch", startTime).and().lessThan("dateEpoch", endTime).
                        endGroup().findAll().sum("points").longValue(),
                ActivityRealmModule.getRealmConfig());
    }

    /**
     * The same range as getTotalPoints; the results are passed through copyList before they are
     * returned from the Realm call.
     */
    public static List<PointsTransactionInfo> getPointsTransactionInfo(long startTime, long endTime) {
        return RealmObjectBase.executeStatement(realm -> {
            final RealmResults<PointsTransactionInfo> result = realm.where(PointsTransactionInfo.class).beginGroup().
                    greaterThanOrEqualTo("dateEpoch", startTime).and().lessThan("dateEpoch", endTime).
                    endGroup().findAll();
            return RealmObjectBase.copyList(result, realm);
        }, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Writes every transaction in one transaction, replacing existing rows that have the same id.
     */
    public static void save(List<PointsTransactionInfo> transactions) {
        RealmObjectBase.executeTxn(r -> {
            r.insertOrUpdate(transactions);
            return null;
        }, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Deletes each id separately through the helper; an empty list returns at once.
     */
    public static void delete(List<String> cancelledTxns) {
        if (cancelledTxns.isEmpty()) return;

        for (String txnId : cancelledTxns) {
            RealmObjectBase.deleteByPrimaryKey(txnId, PointsTransactionInfo.class, ActivityRealmModule.getRealmConfig());
        }
    }
}
