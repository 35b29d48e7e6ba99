/*
 * Stores the user's stamps in the rewards Realm, keyed by reference id, and replaces the whole set
 * whenever a new list arrives. saveAll first compares the stored stamps with the incoming ids and
 * clears the event response and expired-task dialog data of stamps that disappeared. It then
 * deletes every stored stamp and inserts the new list. Reads return all stored stamps, and
 * isStampAchieved checks a stamp's status string against StampStatus.
 */
package in.mpower.getactive.mapp.android.rewards.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.rewards.local_persistance.RewardsRealmModule;
import in.mpower.getactive.mapp.android.rewards.model.event.UserEventResponse;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@RealmClass
public class StampInfo extends RealmObject {

    @PrimaryKey
    private String refId;
    private String refType;
    private long id;
    private String name;
    private String url;
    private String desc;
    private String status;
    private String date;

    public static void save(@NonNull final StampInfo stampInfo) {
        RealmObjectBase.save(stampInfo, RewardsRealmModule.getRealmConfig());
    }

    public static void saveAll(@NonNull final List<StampInfo> stampInfoList) {
        // This step must run before deleteAll, because it needs the stored stamps to see which
        // ones were dropped. For example, with A, B and C stored and A and C incoming, B's
        // dependent data is cleared, then all three stamps are deleted and A and C are inserted.
        deleteRedundantStampDetails(getListOfStampIds(stampInfoList));
        deleteAll();
        RealmObjectBase.executeTxn(realm -> {
            realm.insertOrUpdate(stampInfoList);
            return null;
        }, RewardsRealmModule.getRealmConfig());

    }

    public static List<StampInfo> getAllStamps() {
        return RealmObjectBase.executeStatement(realm -> {
            final RealmResults<StampInfo> stampInfos = realm.where(StampInfo.class).findAll();
            return RealmObjectBase.copyList(stampInfos, realm);
        }, RewardsRealmModule.getRealmConfig());
    }

    private static void deleteAll() {
        RealmObjectBase.executeTxn(realm -> {
            realm.where(StampInfo.class).findAll().deleteAllFromRealm();
            return null;
        }, RewardsRealmModule.getRealmConfig());
    }

    // Removes event and dialog data of stored stamps that are missing from the latest id list
    private static void deleteRedundantStampDetails(@NonNull final List<String> listOfLatestStampIds) {
        RealmObjectBase.executeTxn(realm -> {
            final RealmResults<StampInfo> stampInfoRealmResults = realm.where(StampInfo.class).findAll();
            final List<StampInfo> deletableStampInfoList = new ArrayList<>();
            for (final StampInfo stampInfo : stampInfoRealmResults) {
                // An empty incoming list marks nothing as redundant, so no dependent data is
                // removed, although saveAll still deletes every stored stamp afterwards.
                if (!listOfLatestStampIds.isEmpty() && !listOfLatestStampIds.contains(stampInfo.getRefId())) {
                    deletableStampInfoList.add(stampInfo);
                }
            }

            for (final StampInfo stampInfo : deletableStampInfoList) {
                // The stamp's reference id serves as the key for both the event response and the
                // challenge dialog record.
                UserEventResponse.deleteIfAvailable(stampInfo.getRefId());
                ChallengeExpiredTasksDialogDisplayStatus.deleteIfAvailable(stampInfo.getRefId());
            }
            return null;
        }, RewardsRealmModule.getRealmConfig());

    }

    public boolean isStampAchieved() {
        // Comparing from the enum side means a null status yields false instead of throwing.
        return StampStatus.ACHIEVED.name().equals(this.status);
    }

    private static List<String> getListOfStampIds(@NonNull final List<StampInfo> stampInfoList) {
        final List<String> result = new ArrayList<>(stampInfoList.size());
        for (final StampInfo stampInfo : stampInfoList) {
            result.add(stampInfo.getRefId());
        }

        return result;
    }
}
