/*
 * Declares realmGet$ and realmSet$ accessor pairs for a challengeId string and for a RealmList of
 * ExpiredTaskDialogDisplayStatus objects, each getter matching its setter's type.
 */
package io.realm;

import in.mpower.getactive.mapp.android.rewards.model.ExpiredTaskDialogDisplayStatus;

public interface ChallengeExpiredTasksDialogDisplayStatusRealmProxyInterface {
    public String realmGet$challengeId();
    public void realmSet$challengeId(String value);
    public RealmList<ExpiredTaskDialogDisplayStatus> realmGet$expiredTaskDialogDisplayStatuses();
    public void realmSet$expiredTaskDialogDisplayStatuses(RealmList<ExpiredTaskDialogDisplayStatus> value);
}
