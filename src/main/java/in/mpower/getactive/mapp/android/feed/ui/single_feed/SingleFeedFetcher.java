/*
 * Reads one tile and its comments from Firebase Realtime Database and exposes them as RxJava
 * streams. fetchFeedWithComments reads the tile under "tile/<id>" once and its comments under
 * "feed/<id>/tiles" once, then pairs the two results. The two subscribe methods keep a listener
 * attached and emit each later change until the subscriber disposes, and disposing detaches the
 * listener. Every stream subscribes on the io scheduler, and a database cancellation reaches the
 * subscriber as an error.
 */
package in.mpower.getactive.mapp.android.feed.ui.single_feed;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleFeedFetcher {
    /**
     * Root reference taken once in the constructor; every method builds its child path from it.
     */
    private DatabaseReference databaseReference;

    public SingleFeedFetcher() {
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Each source emits exactly one item or an error, so zip emits one pair and singleOrError
     * turns it back into a Single; if either read fails, the whole result fails.
     */
    public Single<Pair<TileItem, List<TileItem>>> fetchFeedWithComments(@NonNull final String tileId) {
        Observable<TileItem> tileItemObservable = fetchTile(tileId).toObservable();
        Observable<List<TileItem>> tileCommentsItemObservable = fetchComments(tileId).toObservable();
        return Observable.zip(tileItemObservable, tileCommentsItemObservable, Pair::new).singleOrError();
    }

    public Single<TileItem> fetchTile(@NonNull String tileId) {
        DatabaseReference childRef = databaseReference.child("tile").child(tileId);
        // A single-value listener detaches itself after its first callback, so no cancellable is
        // registered. Firebase delivers callbacks on its own callback thread, so subscribeOn only
        // moves where the listener is added.
        return Single.<TileItem>create(emitter -> childRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the node does not exist getValue returns null, and RxJava 2 rejects null
                // values, so the Single then ends with a NullPointerException error instead of
                // success.
                TileItem tileItem = dataSnapshot.getValue(TileItem.class);
                emitter.onSuccess(tileItem);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                emitter.onError(databaseError.toException());
            }
        })).subscribeOn(Schedulers.io());
    }

    public Observable<TileItem> subscribeToSingleFeedChange(@NonNull String tileId) {
        DatabaseReference childRef = databaseReference.child("tile").child(tileId);
        return Observable.<TileItem>create(emitter -> {
            // A value listener fires once with the current data and again on every change below
            // this node, so one subscription can emit many tiles.
            ValueEventListener listener = childRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                TileItem tileItem = dataSnapshot.getValue(TileItem.class);
                emitter.onNext(tileItem);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                emitter.onError(databaseError.toException());
            }
        });
            // Without this the listener would stay attached after dispose and keep calling a
            // finished emitter.
            emitter.setCancellable(() -> childRef.removeEventListener(listener));
        }).subscribeOn(Schedulers.io());
    }

    private Single<List<TileItem>> fetchComments(@NonNull String tileId) {
        // Comments live under a separate "feed" branch, not under the tile node read by fetchTile.
        DatabaseReference childRef = databaseReference.child("feed").child(tileId).child("tiles");
        return Single.<List<TileItem>>create(emitter -> childRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<TileItem> tileItemList = new ArrayList<>();
                // A node with no children yields an empty list, not an error.
                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        TileItem tileItem = child.getValue(TileItem.class);
                        tileItemList.add(tileItem);
                    }

                    // sort comment list older to newer
                    Collections.sort(tileItemList, (tileItem1, tileItem2) -> {
                        // Every comment must have a header. Collections.sort is stable, so equal
                        // timestamps keep snapshot order; for example createdAt 300, 100, 200
                        // becomes 100, 200, 300.
                        long timestamp1 = tileItem1.getHeader().getCreatedAt();
                        long timestamp2 = tileItem2.getHeader().getCreatedAt();
                        return Long.compare(timestamp1, timestamp2);
                    });
                }
                emitter.onSuccess(tileItemList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                emitter.onError(databaseError.toException());
            }
        })).subscribeOn(Schedulers.io());
    }

    /**
     * onChildAdded fires for every child already present before any new one, so a subscriber first
     * receives all existing comments again. Removed and moved children emit nothing.
     */
    public Observable<TileItem> subscribeToFeedCommentUpdates(@NonNull String tileId) {
        DatabaseReference tileRef = databaseReference.child("feed").child(tileId).child("tiles");
        return Observable.<TileItem>create(emitter -> {
            ChildEventListener listener = tileRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                TileItem tileItem = dataSnapshot.getValue(TileItem.class);
                emitter.onNext(tileItem);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                TileItem tileItem = dataSnapshot.getValue(TileItem.class);
                emitter.onNext(tileItem);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                emitter.onError(databaseError.toException());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        });
            // Detaches the child listener when the subscriber disposes.
            emitter.setCancellable(() -> tileRef.removeEventListener(listener));
        }).subscribeOn(Schedulers.io());
    }

}
