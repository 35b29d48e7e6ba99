/*
 * Reads a tribe's feed tiles from Firebase Realtime Database and exposes them as RxJava streams.
 * For paging, fetchTilesForTribe reads tile ids from the tribe's relscore node sorted by value,
 * fetches each id under tiles, drops missing or invalid tiles, and collects the rest into one
 * list. For live updates, addListener watches the order node and turns added, changed or removed
 * ids into fetched tiles. The query and listener fields are shared by addListenerForSelfieIds and
 * removeListener; each new subscription overwrites them, so removeListener detaches only the most
 * recently attached listener, while disposing a stream detaches that stream's own listener. The
 * database root reference is static and shared by every instance.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class TribeFetchServiceV2{
    /**
     * Every database path in this class is built from this one root reference.
     */
    private static DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference();
    /**
     * Passed to keepSynced on the tile and relscore locations so the client keeps their data in
     * its local cache and refreshes it.
     */
    private static final Boolean KEEP_SYNCED = true;
    /**
     * Assigned on each subscription to addListenerForSelfieIds and read by removeListener; null
     * until the first subscription.
     */
    private Query tileUpdateListenerQuery;
    private ChildEventListener tileUpdateChildEventListener;

    /*
    * Class to fetch the tiles that belong to a particular tribe.
    *
    * The tribe's data lives under /feed/<tribeId>/, tribeId being the tribe's feed id (getFeedId()).
    * The tags read here are order, relscore and tiles.
    *
    * /feed/<tribeId>/order/
    *                    |
    *                    |
    *                    tile_id: timestamp
    *                    |
    *                    |
    *                    tile_id1: timestamp1
    *                           ........
    *
    * /feed/<tribeId>/tiles/
    *                    |
    *                    |
    *                   tile_id
    *                       |
    *                       |- tile_data
    *                    tile_id1
    *                       |
    *                       |- tile_data
    * */


    static final String TAG = TribeFetchServiceV2.class.getSimpleName();

    /**
     * Emits the tile only when it deserializes and passes isValid(); a rejected tile is logged and
     * the Single signals NoSuchElementException.
     */
    private Single<TileItem> fetchTileItem(final String tribeId, String tileId){
        // The body runs once per subscription, so each subscribe attaches a new single-value
        // listener.
        return Single.create(emitter -> {

            DatabaseReference tileRef = mDatabaseRef.child("feed").child(tribeId).child("tiles").child(tileId);
            tileRef.keepSynced(KEEP_SYNCED);

            // A single-value listener fires once with the current data and then detaches itself.
            tileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A null result covers two cases: a tile that failed to deserialize and a tile
                    // that failed isValid.
                    TileItem tileItem = readAndValidateTile(dataSnapshot, tribeId);

                    if(tileItem != null){

                        // Tiles without a parent id get the tribe id as their parent.
                        if(tileItem.getHeader().getParentId() == null){
                            tileItem.getHeader().setParentId(tribeId);
                        }

                        emitter.onSuccess(tileItem);
                    }else{
                        GALogger.e("TILES_FETCHED", tribeId + "=> INVALID TILE: " + tileId);
                        // NoSuchElementException marks a tile to skip; fetchTileItemOrSkip turns
                        // only this error type into an empty completion.
                        emitter.onError(new NoSuchElementException("Invalid tile: " + tileId));
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    // A database error is not a NoSuchElementException, so it is not skipped and
                    // fails the page or listener stream.
                    emitter.onError(firebaseError.toException());
                }
            });
        });
    }

    /**
     * Completes empty for a missing or rejected tile, so one bad tile doesn't hold up a page.
     */
    private Maybe<TileItem> fetchTileItemOrSkip(final String tribeId, String tileId){
        // Only the skip marker is swallowed. Cancellation errors still propagate to the caller.
        return fetchTileItem(tribeId, tileId).toMaybe()
                .onErrorComplete(e -> e instanceof NoSuchElementException);
    }

    /**
     * Returns null instead of throwing, and logs why the tile was rejected. A mapping exception is
     * logged both to the log and to Fabric with the feed id and tile path; a null or invalid tile
     * only logs a warning.
     */
    final TileItem readAndValidateTile(final DataSnapshot tileSnapshot, String tribeId)  {
        TileItem tile;
        // Computed before the try so the path is available to both failure messages.
        String path = tileSnapshot.getRef().toString();

        try {
            tile = tileSnapshot.getValue(TileItem.class);
        } catch (Exception e) {
            String log = "Exception while fetching tile from path " + path + ", feed=" + tribeId
                    + ", excep=" + e.getMessage() + ", skipping tile";
            GALogger.error(TAG, log, e);
            GALogger.logToFabric(
                    "INVALID_TILE",
                    "feedId", tribeId,
                    "tilePath", path,
                    "message", e.getMessage()
            );
            return null;
        }

        // getValue returns null when nothing is stored at the path, so an id with no tile data is
        // treated like an invalid tile.
        if (tile == null || !tile.isValid()) {
            String log = String.format("INVALID_TILE, feedId: %s, tilePath: %s", tribeId, path);
            GALogger.warning(TAG, log);
            return null;
        }

        return tile;
    }

    /* Method to listen to changes to order tag of the tribe. This method listens for changes
    * and emits the tiles whose ids have changed in the order tag since the listener was added
    * */
    public Observable<TileItem> addListener(final String tribeId) {
        // flatMapMaybe fetches tiles concurrently, so tiles arrive in completion order, not in
        // the order their ids changed.
        return addListenerForSelfieIds(tribeId).flatMapMaybe(tileId -> fetchTileItemOrSkip(tribeId, tileId));
    }

    /*
    *   Removes the listener attached to the location
    * */
    public void removeListener() {
        try {
            // Both fields stay null until addListener has been subscribed, so calling this earlier
            // does nothing.
            if (tileUpdateListenerQuery != null && tileUpdateChildEventListener != null) {
                tileUpdateListenerQuery.removeEventListener(tileUpdateChildEventListener);
            }
        } catch (Exception e) {
            GALogger.error("TribeFetchServiceV2", e.getMessage());
        }
    }

    /*
    *   Listens to changes to the `order` tag of the feed. This method listens for changes
    *   and emits the tileIds that have been added since the latest timestamp, changed or removed
    * */
    private Observable<String> addListenerForSelfieIds(final String tribeId){
        // Captured when this method is called, not when the Observable is subscribed. onChildAdded
        // also fires for every child that already exists when the listener attaches; comparing
        // against this time filters those out. For example, with latestTimeStamp 1000, an existing
        // entry at 900 is skipped and a new entry written with 1200 is emitted.
        final Long latestTimeStamp = System.currentTimeMillis();

        return Observable.create(emitter -> {

            // Overwrites the shared fields, replacing any pair stored by an earlier subscription.
            tileUpdateListenerQuery = mDatabaseRef.child("feed").child(tribeId)
                    .child("order");
            tileUpdateChildEventListener = tileUpdateListenerQuery
                    .addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                            if (dataSnapshot.exists() && dataSnapshot.getKey() != null) {
                                try {
                                    // A missing value unboxes null and a non-numeric value fails
                                    // conversion; both throw, are caught and logged, and the child
                                    // is skipped.
                                    long childLatestTimeStamp = dataSnapshot.getValue(Long.class);
                                    if (childLatestTimeStamp > latestTimeStamp) {
                                        emitter.onNext(dataSnapshot.getKey());
                                    }
                                }catch (Exception e){
                                    GALogger.error("addListenerForSelfieIds", e.getMessage());
                                }
                            }
                        }
                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
                            // Changed entries are emitted without the timestamp check, so any edit
                            // to an existing id fetches that tile again.
                            if (dataSnapshot.exists())
                                emitter.onNext(dataSnapshot.getKey());

                        }
                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Removed ids go through the same tile fetch. If no tile data
                                // remains at that id, the tile is dropped as missing.
                                emitter.onNext(dataSnapshot.getKey());
                            }
                        }
                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            emitter.onError(databaseError.toException());
                        }
                    });
            // Local copies pin this subscription's query and listener, so disposing it removes its
            // own listener even after a later subscription has replaced the fields.
            final Query query = tileUpdateListenerQuery;
            final ChildEventListener listener = tileUpdateChildEventListener;
            emitter.setCancellable(() -> query.removeEventListener(listener));

        });
    }

    /*
     *   Reads the last $countToFetch Tile IDs of the tribe's relscore tag ordered by value,
     *   ending at $endTimeStamp when it is given.
     * */

    private Single<List<String>> fetchTileIds(final String tribeId, final Long endTimeStamp, final int countToFetch){
        return Single.create(emitter -> {

            DatabaseReference mPublicFeedRef = mDatabaseRef.child("feed").child(tribeId)
                    .child("relscore");
            mPublicFeedRef.keepSynced(KEEP_SYNCED);


            // orderByValue sorts by the stored number, endAt keeps values up to and including
            // endTimeStamp, and limitToLast keeps the highest countToFetch. For example, with
            // values 1 to 30, endTimeStamp 20 and count 10, the query returns the ids valued 11 to
            // 20.
            Query mQuery = mPublicFeedRef.orderByValue();
            // A null endTimeStamp means the first page, which is the top countToFetch ids overall.
            if(endTimeStamp != null) {
                mQuery = mQuery.endAt(endTimeStamp);
            }
            mQuery = mQuery.limitToLast(countToFetch);

            mQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // Children iterate in query order, so the ids come back in ascending value
                    // order.
                    List<String> selfieIds = processDataSnapshotV2(snapshot);
                    emitter.onSuccess(selfieIds);
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    GALogger.e(TAG, firebaseError.getMessage());
                    emitter.onError(firebaseError.toException());
                }
            });
            });
    }

    /**
     * Collects only child keys and ignores their values. An empty snapshot gives an empty list.
     */
    final List<String> processDataSnapshotV2(DataSnapshot snapshot){

        List<String> selifeIds = new ArrayList<>();

        for(DataSnapshot selfieSnapshot: snapshot.getChildren()){
            selifeIds.add(selfieSnapshot.getKey());
        }

        return selifeIds;
    }

    /**
     * flatMapMaybe fetches tiles concurrently, so the list follows fetch completion order rather
     * than relscore order. Skipped tiles make the list shorter than countToFetch, and an empty id
     * list yields an empty list. A single database error fails the whole Single.
     */
    public Single<List<TileItem>> fetchTilesForTribe(final String tribeId, final Long endTimeStamp, final int countToFetch) {

        return fetchTileIds(tribeId, endTimeStamp, countToFetch).toObservable()
                .flatMapIterable(tileIdList -> tileIdList)
                .flatMapMaybe(tileId -> fetchTileItemOrSkip(tribeId, tileId))
                .toList();
    }

    /**
     * Requests the first page of 10 tiles and logs how many arrived. Errors are not reported.
     */
    public void testFirstRequest(final String tribeId){
        fetchTilesForTribe(tribeId, null, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<TileItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<TileItem> tileItems) {
                        GALogger.i(TAG, "Num of tile fetched: " + tileItems.size());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Because endAt is inclusive, passing the last value of the previous page returns that page's
     * last tile again.
     */
    public void testRequest(final String tribeId, final Long endTime){
        fetchTilesForTribe(tribeId, endTime, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<TileItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<TileItem> tileItems) {
                        GALogger.i(TAG, "Num of tile fetched: " + tileItems.size());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

}
