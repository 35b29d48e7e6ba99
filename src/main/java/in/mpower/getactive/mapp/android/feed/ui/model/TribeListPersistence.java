/*
 * Caches the tribe list in the feed Realm as flat TribePersistence rows and rebuilds the two-list
 * split on read. saveIfChanged merges both lists, compares them with the stored rows through
 * hasChanged, and replaces every row in one executeTxn call only when they differ. update replaces
 * the row of one tribe. getCachedTribeList reads all rows and splits them by follow and membership
 * state, returning null when nothing is stored.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TribeListPersistence {

    public static TribeList getCachedTribeList() {
        List<TribePersistence> persistanceList = TribePersistence.getAll();
        return toTribeList(persistanceList);
    }

    /**
     * Returns true only when it rewrote the cache. Which list a tribe came from is not stored;
     * reads re-split by state.
     */
    public static boolean saveIfChanged(TribeList tribeList) {
        List<TribePersistence> existingTribes = TribePersistence.getAll();
        List<Tribe> latestTribes = new ArrayList<>();
        latestTribes.addAll(tribeList.getFollowingOrJoined());
        latestTribes.addAll(tribeList.getMore());
        if (hasChanged(existingTribes, latestTribes)) {
            RealmObjectBase.executeTxn(realm -> {
                // All rows are deleted before inserting because id is a primary key, and
                // copyToRealm rejects a second row with an existing key.
                realm.where(TribePersistence.class).findAll().deleteAllFromRealm();
                for (Tribe tribe : latestTribes) {
                    realm.copyToRealm(TribePersistence.from(tribe));
                }
                return null;
            }, FeedRealmModule.getRealmConfig());

            return true;
        }
        return false;
    }

    public static void update(Tribe tribe) {
        RealmObjectBase.executeTxn(realm -> {
            // Deleting by id first lets copyToRealm insert without a primary-key clash. If no row
            // exists, the delete does nothing and the tribe is simply added.
            realm.where(TribePersistence.class).equalTo("id", tribe.getId()).findAll().deleteAllFromRealm();
            realm.copyToRealm(TribePersistence.from(tribe));
            return null;
        }, FeedRealmModule.getRealmConfig());
    }

    /**
     * Ignores order. Both lists empty means unchanged, and one empty or differing sizes means
     * changed. Otherwise each stored row must find a latest tribe with its id and match it through
     * equalsTo.
     */
    private static boolean hasChanged(List<TribePersistence> existing, List<Tribe> latest) {
        boolean existingIsEmpty = !Assert.isNonEmpty(existing);
        boolean latestIsEmpty = !Assert.isNonEmpty(latest);
        if (existingIsEmpty && latestIsEmpty) {
            return false;
        }
        if (existingIsEmpty || latestIsEmpty) {
            return true;
        }
        if (existing.size() != latest.size()) {
            return true;
        }
        Map<String, Tribe> tribeMap = new HashMap<>();
        for (Tribe tribe : latest) {
            // A repeated id overwrites the earlier tribe in the map.
            tribeMap.put(tribe.getId(), tribe);
        }
        for (TribePersistence temp : existing) {
            String tribeId = temp.getId();
            if (!tribeMap.containsKey(tribeId)) {
                return true;
            }
            Tribe tribe = tribeMap.get(tribeId);
            if (!temp.equalsTo(tribe)) {
                return true;
            }
        }
        return false;
    }

    private static TribeList toTribeList(List<TribePersistence> persistenceList) {
        if (!Assert.isNonEmpty(persistenceList)) {
            return null;
        }
        TribeList tribeList = new TribeList();
        List<Tribe> followingOrJoined = new ArrayList<>();
        List<Tribe> more = new ArrayList<>();
        for (TribePersistence persistence : persistenceList) {
            Tribe tribe = persistence.toTribe();
            // A null membership status is also not NOT_JOINED, so that tribe lands in
            // followingOrJoined.
            if (tribe.isFollowingStatus() || tribe.getMembershipStatus() != Tribe.MembershipStatus.NOT_JOINED) {
                followingOrJoined.add(tribe);
            } else {
                more.add(tribe);
            }
        }
        tribeList.setFollowingOrJoined(followingOrJoined);
        tribeList.setMore(more);
        return tribeList;
    }
}
