/*
 * A Realm model for one check-in, keyed by id, with static helpers for saving, listing and
 * clearing check-ins. Each helper runs inside RealmObjectBase.executeTxn with the activity Realm
 * config. The list readers sort newest first on checkedInTime and pass the results through
 * RealmObjectBase.copyList before returning them. The instance methods turn the stored time and
 * points into display strings for the history rows.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.dataModel;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.RealmModule.ActivityRealmModule;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CheckInData extends RealmObject {

    @PrimaryKey
    private String id;

    private String name;

    /**
     * Points default to 0 when not set.
     */
    private Integer points = 0;

    /**
     * The time is stored as a string, so sorting on it is alphabetical; this matches time order
     * only while every value uses the fixed-width yyyy-MM-dd'T'HH:mm:ss form.
     */
    private String checkedInTime;
    private String image;

    public String getId() {
        return id;
    }

    public String getCheckedInTime() {
        return checkedInTime;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public Integer getPoints() {
        return points;
    }

    public static void save(List<CheckInData> checkInData){

        RealmObjectBase.executeTxn(realm -> {
            // insertOrUpdate replaces any row with a matching id, so saved history pages merge by
            // id.
            realm.insertOrUpdate(checkInData);
            return null;
        }, ActivityRealmModule.getRealmConfig());
    }

    public static void save(CheckInData checkInData){
        RealmObjectBase.save(checkInData, ActivityRealmModule.getRealmConfig());
    }

    public static List<CheckInData> getList(){
        return RealmObjectBase.executeTxn(realm ->
        {
            RealmResults<CheckInData> checkInDataRealmResults =
                    realm.where(CheckInData.class).sort("checkedInTime", Sort.DESCENDING).findAll();
            return RealmObjectBase.copyList(checkInDataRealmResults, realm);
        }, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Returns up to three check-ins after the newest one: 5 stored gives items 1 to 3, 3 stored
     * gives items 1 and 2, and 1 or 0 stored gives an empty list.
     */
    public static List<CheckInData> getLastThreeCheckIns(){

        return RealmObjectBase.executeTxn(realm ->
        {
            RealmResults<CheckInData> checkInDataRealmResults =
                    realm.where(CheckInData.class).sort("checkedInTime", Sort.DESCENDING).findAll();

            List<CheckInData> checkInDataList = RealmObjectBase.copyList(checkInDataRealmResults, realm);

            // skip the most recent check-in

            if (checkInDataList.size() > 3){
                // subList is a view backed by the copied list and covers indices 1, 2 and 3.
                return checkInDataList.subList(1,4);
            }

            // With 1 to 3 items, dropping the newest leaves the rest.
            if (!checkInDataList.isEmpty())
                checkInDataList.remove(0);

            return checkInDataList;
        }, ActivityRealmModule.getRealmConfig());
    }

    /**
     * Clears check-ins and per-user totals in one transaction, so the history and its totals are
     * emptied together.
     */
    public static void deleteAll(){
        RealmObjectBase.executeTxn(realm -> {

        realm.where(CheckInData.class).findAll().deleteAllFromRealm();
        realm.where(CheckInCumilativeData.class).findAll().deleteAllFromRealm();

        return null;
        }, ActivityRealmModule.getRealmConfig());

    }

    public String getParsedDate(){

        // The pattern has no zone, so the time is read in the device's default zone;
        // DateFormat.parse ignores any text after the seconds.
        SimpleDateFormat checkinTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        String startTime = null;

        try {
            startTime = simpleDateFormat.format(checkinTimeFormat.parse(getCheckedInTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Returns null when the time cannot be parsed.
        return startTime;
    }

    public String getPointString(){
        // For example, 1200 points is formatted by formatNumberWithDecimal and then followed by "
        // POINTS".
        return String.format("%s POINTS", CommonUtils.formatNumberWithDecimal(String.valueOf(points)));
    }
}
