/*
 * Persists, per challenge, which expired-task dialogs have been shown: one Realm record keyed by
 * challenge id, holding a list of per-task-execution statuses. Writes are wrapped in
 * RealmObjectBase.executeTxn with the rewards Realm configuration. Reads look up the challenge
 * record by primary key and then scan its list for a task execution id. A missing record, list or
 * entry all end as null. Stamp cleanup calls deleteIfAvailable with a stamp's reference id to drop
 * that challenge's record.
 */
package in.mpower.getactive.mapp.android.rewards.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.rewards.local_persistance.RewardsRealmModule;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ChallengeExpiredTasksDialogDisplayStatus extends RealmObject {

    /**
     * Primary key: saving a status whose challenge id already exists replaces that record through
     * insertOrUpdate rather than adding a second one.
     */
    @PrimaryKey
    private String challengeId;
    private RealmList<ExpiredTaskDialogDisplayStatus> expiredTaskDialogDisplayStatuses;

    public static void save(@NonNull final ChallengeExpiredTasksDialogDisplayStatus challengeExpiredTasksDialogDisplayStatus) {
        RealmObjectBase.executeTxn(realm -> {
            realm.insertOrUpdate(challengeExpiredTasksDialogDisplayStatus);
            return null;
        }, RewardsRealmModule.getRealmConfig());

    }

    public static void deleteIfAvailable(@NonNull final String challengeId) {
        RealmObjectBase.executeTxn(realm -> {
            final ChallengeExpiredTasksDialogDisplayStatus challengeExpiredTasksDialogDisplayStatus =
                    realm.where(ChallengeExpiredTasksDialogDisplayStatus.class)
                            .equalTo("challengeId", challengeId)
                            .findFirst();

            // findFirst gives null when no record has this id, so deleting for an unknown
            // challenge does nothing.
            if (challengeExpiredTasksDialogDisplayStatus != null) {
                challengeExpiredTasksDialogDisplayStatus.deleteFromRealm();
            }
            return null;
        }, RewardsRealmModule.getRealmConfig());
    }

    public static ExpiredTaskDialogDisplayStatus getExpiredTaskDialogDisplayStatus(@NonNull final String challengeId,
                                                                                   @NonNull final String taskExecutionId) {
        final ChallengeExpiredTasksDialogDisplayStatus challengeExpiredTasksDialogDisplayStatusByChallengeId =
                getChallengeExpiredTasksDialogDisplayStatusByChallengeId(challengeId);
        ExpiredTaskDialogDisplayStatus expiredTaskDialogDisplayStatus = null;
        // A missing record or a null or empty list leaves the null default. Otherwise the loop
        // returns the first entry whose execution id equals the argument: with ids [t1, t2],
        // asking for t2 returns the second entry and asking for t3 returns null.
        if (challengeExpiredTasksDialogDisplayStatusByChallengeId != null
                && challengeExpiredTasksDialogDisplayStatusByChallengeId.getExpiredTaskDialogDisplayStatuses() != null
                && !challengeExpiredTasksDialogDisplayStatusByChallengeId.getExpiredTaskDialogDisplayStatuses().isEmpty()) {
            for (final ExpiredTaskDialogDisplayStatus candidateExpiredTaskDialogDisplayStatus :
                    challengeExpiredTasksDialogDisplayStatusByChallengeId.getExpiredTaskDialogDisplayStatuses()) {
                if (taskExecutionId.equals(candidateExpiredTaskDialogDisplayStatus.getTaskExecutionId())) {
                    expiredTaskDialogDisplayStatus = candidateExpiredTaskDialogDisplayStatus;
                    break;
                }
            }
        }
        return expiredTaskDialogDisplayStatus;
    }

    public static ChallengeExpiredTasksDialogDisplayStatus getChallengeExpiredTasksDialogDisplayStatusByChallengeId(@NonNull final String challengeId) {
        return RealmObjectBase.getByPrimaryKey(challengeId, ChallengeExpiredTasksDialogDisplayStatus.class, RewardsRealmModule.getRealmConfig());
    }
}
