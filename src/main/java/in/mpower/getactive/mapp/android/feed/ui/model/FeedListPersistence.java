/*
 * Keeps the feed id list in the feed Realm as a single record, always stored under the same
 * primary key, and converts it to FeedList. get, delete and getAsFeedList all address that one key
 * through FeedRealmModule's configuration. saveIfChanged reads the stored record, compares it with
 * the incoming list and writes only when they differ, stamping the current time.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.Date;

@RealmClass
public class FeedListPersistence implements RealmModel {

    private static final String UNIQ_ID = "UNIQ"; // this will ensure that we have only one object of this

    @PrimaryKey
    private String id; // this is to ensure that we are not storing more than one for this class in realm

    private RealmList<String> feedList;

    private long lastUpdated;

    /**
     * A fresh record starts with the fixed key, an empty list and -1, matching FeedList's unset
     * timestamp.
     */
    public FeedListPersistence() {
        id = UNIQ_ID;
        lastUpdated = -1;
        feedList = new RealmList<>();
    }


    public FeedList toFeedList() {
        return new FeedList(feedList, lastUpdated);
    }

    public static FeedListPersistence get() {
        return RealmObjectBase.getByPrimaryKey(UNIQ_ID, FeedListPersistence.class, FeedRealmModule.getRealmConfig());
    }

    public static boolean delete() {
        return RealmObjectBase.deleteByPrimaryKey(UNIQ_ID, FeedListPersistence.class, FeedRealmModule.getRealmConfig());
    }

    public static FeedList getAsFeedList() {
        FeedListPersistence feedListPersistence = get();

        if (feedListPersistence == null)
            return null;

        return feedListPersistence.toFeedList();
    }

    /**
     * Returns true only when a write happened. With nothing stored yet the list is saved without
     * comparison; otherwise lists that FeedList.equals finds equal (same ids in any order) return
     * false and keep the old timestamp.
     */
    public static boolean saveIfChanged(FeedList feedList) {

        FeedListPersistence persistence = get();

        if (persistence == null) {
            persistence = new FeedListPersistence();
        } else {
            if (feedList.equals(persistence.toFeedList()))
                return false;
        }

        persistence.lastUpdated = new Date().getTime();
        persistence.feedList = RealmObjectBase.toRealmList(feedList.getFeedList());
        RealmObjectBase.save(persistence, FeedRealmModule.getRealmConfig());

        return true;
    }

}
