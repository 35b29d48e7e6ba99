/*
 * Counts how many tiles across all of a user's feeds are new since a given timestamp. The user's
 * feed ids are read from user-feed-mapping. Each feed's relscore index is then queried for tiles
 * scored at or after the timestamp, and each candidate tile's header is read and checked by
 * isValidTile. The per-feed counts of valid tiles are summed into one Single. Every database read
 * is a one-shot listener wrapped in an Observable, and any failed read fails the whole result.
 */
package in.mpower.getactive.mapp.android.feed.firebase.service;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.ui.model.Header;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class NewFeedCountService {

    private static final String LOG_TAG = "NewFeedCountService";

    /**
     * Shared root reference, created once when the class loads; all paths below are resolved from
     * it.
     */
    private static DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference();

    public static Single<Integer> getFreshTileCount(String userId, final Long timestamp){
        GALogger.info(LOG_TAG, "getFreshTileCount()");
        // The chain fans out per feed and per tile, so results arrive in any order, which the sum
        // ignores. For example, feeds with 2 and 1 valid tiles give counts [2, 1] and a total of
        // 3. An empty feed list still yields 0, because toList emits an empty list.
        return fetchFeedList(userId)
                .flatMapIterable(feedIds -> feedIds)
                .flatMap(feedId -> newTileCountPerFeed(feedId, timestamp))
                .toList()
                .map(counts -> {
                    int totalCount = 0;
                    for (Integer count : counts){
                        totalCount += count;
                    }
                    GALogger.info(LOG_TAG, "tileCount: " + totalCount);
                    return totalCount;
                });
    }

    private static Observable<Integer> newTileCountPerFeed(String feedId, final Long timestamp){
        // Tiles that fail the header check are filtered out, and the size of what remains is the
        // feed's count; a feed with no matching tiles reports 0.
        return fetchTileIds(feedId, timestamp)
                .flatMapIterable(tileIds -> tileIds)
                .flatMap(tileId -> validateTileItem(feedId, tileId, timestamp))
                .filter(isValid -> isValid)
                .toList()
                .map(validTileIds -> validTileIds.size())
                .toObservable();
    }

    private static Observable<List<String>> fetchFeedList(String userId){
        return Observable.create(e -> {
            // Here the id is encoded through FeedUtil, not ManageFeedListService's encodeEmail,
            // and the feed ids are taken from the child keys rather than from their values.
            String feedListPath = "user-feed-mapping/" + FeedUtil.getDefaultInstance().getEncodedId(userId);
            DatabaseReference feedListRef = mDatabaseRef.child(feedListPath);
            feedListRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    List<String> feedIds = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()){
                        feedIds.add(child.getKey());
                    }
                    GALogger.info(LOG_TAG, "feedList: " + feedIds.size());
                    e.onNext(feedIds);
                    e.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    GALogger.info(LOG_TAG, databaseError.getMessage());
                    e.onError(databaseError.toException());
                }
            });
        });
    }

    private static Observable<List<String>> fetchTileIds(String feedId, final Long timestamp){
        return Observable.create(e -> {
            String path = String.format("/feed/%s/relscore", feedId);
            DatabaseReference relScoreRef = mDatabaseRef.child(path);
            // keepSynced keeps this relscore node in the local cache, so later reads can be
            // answered from it.
            relScoreRef.keepSynced(true);
            // orderByValue with startAt keeps only children whose score is at least the timestamp,
            // so a tile scored exactly at the timestamp counts as new.
            relScoreRef.orderByValue().startAt(timestamp)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            List<String> tileIds = new ArrayList<>();
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                tileIds.add(child.getKey());
                            }
                            e.onNext(tileIds);
                            e.onComplete();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            e.onError(databaseError.toException());
                        }
                    });
        });
    }

    // check if tilePath validated
    private static Observable<Boolean> validateTileItem(String feedId, String tileId, Long timestamp){
        return Observable.create(e -> {
            String path = String.format("/feed/%s/tiles/%s/header", feedId, tileId);
            mDatabaseRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A tile whose header is missing or fails the checks still completes with
                    // false, so one bad tile does not stop its feed's count.
                    e.onNext(isValidTile(dataSnapshot, timestamp));
                    e.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    e.onError(databaseError.toException());
                }
            });
        });
    }

    //checks to see if tile item is valid, based on the timestamp
    private static Boolean isValidTile(DataSnapshot tileSnapshot, Long timestamp){
        try {
            // The checks run in this order: missing header, invalid header, then pinned tiles
            // created before the timestamp. For example, with timestamp 200, a pinned tile created
            // at 100 is rejected, while an unpinned one created at 100 passes.
            if (!tileSnapshot.exists()){
                return false;
            }

            Header header = tileSnapshot.getValue(Header.class);
            if (!header.isValid()){
                return false;
            }

            if (header.isPinned() && header.getCreatedAt() < timestamp){
                return false;
            }

            return true;
        }catch (Exception e){
            GALogger.error(LOG_TAG, "Invalid Tile");
            return false;
        }
    }
}
