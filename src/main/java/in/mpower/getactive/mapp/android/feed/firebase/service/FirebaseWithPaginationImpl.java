/*
 * Pages feed tiles directly from /feed/{feedId}/tiles ordered by header/updatedAt, and streams
 * newly created or changed tiles. Each page reads twice the requested count and filters out
 * incomplete, deleted and cursor tiles. It then stamps the feed id as parent, sorts by relevance
 * score and passes at most the requested number to the FirebaseCallback. The only long-lived
 * listener belongs to the Observable from setChangeListener and is detached when that Observable
 * is disposed.
 */
package in.mpower.getactive.mapp.android.feed.firebase.service;

import android.support.annotation.NonNull;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.feed.firebase.callbacks.FirebaseCallback;
import in.mpower.getactive.mapp.android.feed.firebase.models.FeedStatus;
import in.mpower.getactive.mapp.android.feed.ui.model.FirebaseRequestParam;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FirebaseWithPaginationImpl implements FirebaseWithPagination
{
    private DatabaseReference mDatabaseRef;
    private final String TAG = FirebaseWithPaginationImpl.class.getSimpleName();

    public FirebaseWithPaginationImpl() {
        mDatabaseRef = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public void fetchTiles(String feedId, int numOfTiles, FirebaseCallback callback,FeedStatus feedStatus) {
        final FirebaseRequestParam fbReqParam = new FirebaseRequestParam(feedId, numOfTiles);
        mDatabaseRef
                .child("feed")
                .child(feedId)
                .child("tiles")
                .orderByChild("header/updatedAt")
                .limitToLast(numOfTiles*2)
                .addListenerForSingleValueEvent(getValueEventListener(fbReqParam, callback));
    }

    @Override
    public void fetchTiles(final String feedId, int numOfTiles, long timestamp, String tileId, FirebaseCallback callback,FeedStatus feedStatus) {
        final FirebaseRequestParam fbReqParam = new FirebaseRequestParam(feedId, numOfTiles, timestamp, tileId);
        mDatabaseRef
                .child("feed")
                .child(feedId)
                .child("tiles")
                .orderByChild("header/updatedAt")
                .endAt(timestamp, tileId)
                .limitToLast(numOfTiles*2)
                .addListenerForSingleValueEvent(getValueEventListener(fbReqParam, callback));
    }

    /**
     * Skips tiles missing a header, social block or tile data, and deleted ones. The callback gets
     * a view over the sorted list: with 10 read, 7 kept and numOfTiles 5 it gets the top 5, and
     * with 3 kept it gets all 3.
     */
    private void processDataSnapshot(final FirebaseRequestParam fbReqParam, DataSnapshot dataSnapshot, final FirebaseCallback firebaseCallback) {
        final List<TileItem> fbTiles = new ArrayList<>();
        Iterator<DataSnapshot> snapshotIterator = dataSnapshot.getChildren().iterator();
        while(snapshotIterator.hasNext()) {
            DataSnapshot dataSnapshotNext = snapshotIterator.next();
            TileItem tileItem = dataSnapshotNext.getValue(TileItem.class);

            if ((tileItem == null) || (tileItem.getHeader() == null) || (tileItem.getSocial() == null) || (tileItem.getTileData() == null) || (tileItem.getHeader().isDeleted())) {
                continue;
            }
            // On later pages the cursor tile, which endAt includes, is dropped.
            if ((!fbReqParam.isFirstFetch() && tileItem.getHeader().getTileId().equals(fbReqParam.getTileId())))
                continue;
            tileItem.getHeader().setParentId(fbReqParam.getFeedId());
            fbTiles.add(tileItem);
        }
        Collections.sort(fbTiles, getTileComparator());
        firebaseCallback.onFetchTileFromFirebaseComplete(fbReqParam.getFeedId(), fbTiles.subList(0,Math.min(fbReqParam.getNumOfTiles(),fbTiles.size())));
    }

    /**
     * Sorts by highest relevance score first, with null tiles last. Equal scores compare as 0, so
     * the stable sort keeps the updatedAt order from the query.
     */
    private Comparator<TileItem> getTileComparator() {
        return (t1,t2) -> {

            if (t1 == t2) return 0;
            if (t1 == null || t2 == null) return t1 == null ? 1 : -1;

            long relScore1 = t1
                    .getHeader()
                    .getRelevanceScore();

            long relScore2 = t2
                    .getHeader()
                    .getRelevanceScore();

            if (relScore1 == relScore2) return 0;
            return relScore1 < relScore2 ? 1 : -1;
        };
    }

    @NonNull
    private ValueEventListener getValueEventListener(final FirebaseRequestParam fbReqParam, final FirebaseCallback firebaseCallback) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                processDataSnapshot(fbReqParam, dataSnapshot, firebaseCallback);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                firebaseCallback.onFetchTileFail("[ERROR] code: " + databaseError.getCode() + ", message: " + databaseError.getMessage());
            }
        };
    }

    @Override
    public Observable<TileItem> setChangeListener(String feedId ) {
        return Observable.create( emitter -> {
            // Taken at subscribe time, so only tiles created after subscription count as new.
            long currentTimeMillis = System.currentTimeMillis();
            // With no explicit ordering, limitToLast(1) watches the child with the greatest key.
            // On attach, the existing last child fires onChildAdded, and the createdAt check drops
            // it unless it was created after subscribe.
            final Query query = mDatabaseRef
                    .child("feed")
                    .child(feedId)
                    .child("tiles")
                    .limitToLast(1);
            final ChildEventListener listener = query
                    .addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            TileItem tileItem = dataSnapshot.getValue(TileItem.class);
                            if (tileItem != null && tileItem.getHeader() != null && tileItem.getHeader().getCreatedAt() > currentTimeMillis ) {
                                emitter.onNext(tileItem);
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                            TileItem tileItem = dataSnapshot.getValue(TileItem.class);
                            // Changes are emitted without the null and createdAt checks used for
                            // additions.
                            emitter.onNext(tileItem);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {

                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            emitter.onError(databaseError.toException());
                        }
                    });
            // Disposing the Observable removes the listener.
            emitter.setCancellable(() -> query.removeEventListener(listener));
        });
    }

    /**
     * No listeners are recorded here. The stream from setChangeListener detaches its own listener
     * on disposal, and page reads are single-value listeners.
     */
    @Override
    public void removeFirebaseEventListeners() {

    }
}
