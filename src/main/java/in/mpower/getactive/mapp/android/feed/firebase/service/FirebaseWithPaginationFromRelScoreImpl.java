/*
 * Loads pages of feed tiles ranked by the per-tile scores under /feed/{feedId}/relscore, and
 * streams live tile changes from /feed/{feedId}/order. A page request reads up to three times as
 * many score entries as asked for and drops the paging cursor entry. It then checks each
 * candidate's header concurrently, keeps the top-scoring valid ones and loads those full tiles.
 * Finally it hands them to the FirebaseCallback, sorted by header relscore. Paging and change
 * streaming both record their listeners in the two maps, keyed by the node URL, so
 * removeFirebaseEventListeners can detach them later.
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

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.feed.firebase.callbacks.FirebaseCallback;
import in.mpower.getactive.mapp.android.feed.firebase.models.FeedStatus;
import in.mpower.getactive.mapp.android.feed.ui.model.FirebaseRequestParam;
import in.mpower.getactive.mapp.android.feed.ui.model.Header;
import in.mpower.getactive.mapp.android.feed.ui.model.RelScore;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseWithPaginationFromRelScoreImpl implements FirebaseWithPagination {
  /**
   * Passed to keepSynced on every node this class reads, so the local cache of those nodes is kept
   * current.
   */
  public static final boolean KEEP_SYNCED = true;
  private static final String TAG = "FirebaseWithPaginationFromRelScoreImpl";
  /**
   * Listeners are keyed by the full URL of the node they are attached to, and
   * removeFirebaseEventListeners turns each key back into a relative path to detach it. A later
   * listener on the same node replaces the earlier entry.
   */
  private Map<String, ChildEventListener> childEventListenerMap = new HashMap<>();
  private Map<String, ValueEventListener> valueEventListenerMap = new HashMap<>();
  private DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference();

  @Override
  public void fetchTiles(final String feedId, int numOfTiles, FirebaseCallback callback,
      FeedStatus feedStatus) {
    // First page: timestamp 0 and a null tile id stand for no cursor, and the request param
    // decides whether an endAt bound is added.
    fetchTilesInternal(feedId, numOfTiles, 0, null, callback, feedStatus);
  }

  @Override
  public void fetchTiles(final String feedId, int numOfTiles, long timestamp, String tileId,
      FirebaseCallback callback, FeedStatus feedStatus) {
    // Next pages: the caller passes the value and tile id of the last tile it already holds as the
    // cursor.
    fetchTilesInternal(feedId, numOfTiles, timestamp, tileId, callback, feedStatus);
  }

  private void fetchTilesInternal(final String feedId, int numOfTiles, long timestamp,
      String tileId, FirebaseCallback callback, FeedStatus feedStatus) {
    final FirebaseRequestParam fbReqParam = new FirebaseRequestParam(feedId, numOfTiles, timestamp,
        tileId);
    //dataBase structure is: /feed/{feedId}/relscore/{tileId}
    DatabaseReference query = mDatabaseRef.child("feed").child(feedId).child("relscore");
    query.keepSynced(KEEP_SYNCED);
    // Entries are ordered by their numeric value, so limitToLast keeps the highest values. With a
    // cursor, endAt caps the page at the cursor entry inclusively, and processDataSnapshotV2 later
    // drops that entry.
    Query orderedQuery = query.orderByValue();
    if (fbReqParam.isByTimestamp()) {
      // Without a tile id the bound is on value alone, so every entry equal to the cursor value is
      // still included.
      orderedQuery = tileId != null ? orderedQuery.endAt(timestamp, tileId)
          : orderedQuery.endAt(timestamp);
    }

    ValueEventListener valueEventListener = getValueEventListener(fbReqParam, callback, feedStatus);
    //fetch more entries than requested as not all tiles in relscore are valid
    orderedQuery.limitToLast(getNumOfTilesToFetch(numOfTiles))
        .addListenerForSingleValueEvent(valueEventListener);
    // The key is the relscore node URL, because getRef drops the ordering and limits. A
    // single-value listener detaches itself after firing once, so this entry only matters if it
    // has not fired yet.
    valueEventListenerMap.put(orderedQuery.getRef().toString(), valueEventListener);
  }

  /**
   * Reads one full tile from /feed/{feedId}/tiles/{id} once. The callback gets a one-element list
   * only for a tile that passes readAndValidateTile, and hears nothing at all for an invalid tile.
   */
  final void getTile(String feedId, String id, FirebaseCallback callback) {
    DatabaseReference dbTileRef = mDatabaseRef.child("feed")
        .child(feedId)
        .child("tiles")
        .child(id);
    dbTileRef.keepSynced(KEEP_SYNCED);

    dbTileRef.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        TileItem tileItem = readAndValidateTile(dataSnapshot, feedId);
        if (tileItem != null) {
          callback.onFetchTileFromFirebaseComplete(feedId, Collections.singletonList(tileItem));
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        callback.onFetchTileFail(databaseError.getMessage());
      }
    });
  }

  /**
   * Deserializes a header snapshot. It returns null without logging when mapping throws, and null
   * with a warning when the header is absent or fails isValid.
   */
  final Header readAndValidateTileHeader(DataSnapshot dataSnapshot, String feedId) {
    String tilePath = dataSnapshot.getRef()
        .toString();
    Header header = null;
    try {
      header = dataSnapshot.getValue(Header.class);
    }
    catch (Exception e) {
      return null;
    }
    if (header == null || !header.isValid()) {
      String message =
          String.format("INVALID_TILE, feedId: %s, tilePath: %s",
              feedId, tilePath);
      GALogger.warning(TAG, message);
      return null;
    }
    return header;
  }

  /**
   * Full-tile counterpart of readAndValidateTileHeader. A mapping exception is logged as an error
   * and as an INVALID_TILE event with path and message, while an absent or invalid tile is only
   * logged as a warning. Both cases return null, so callers skip the tile.
   */
  final TileItem readAndValidateTile(DataSnapshot dataSnapshot, String feedId) {
    TileItem tileItem = null;
    String tilePath = dataSnapshot.getRef()
        .toString();

    // Logged for every tile read, whatever its outcome.
    GALogger.d("DELETE TILE", String.format("%s, delete tile", tilePath));

    try {
      tileItem = dataSnapshot.getValue(TileItem.class);
    }
    catch (Exception e) {
      String message = "Exception while fetching tile from path " + tilePath
          + ", feed=" + feedId + ", excep=" + e.getMessage() + ", skipping tile";

      GALogger.error(TAG, message, e);

      GALogger.logToFabric("INVALID_TILE",
          "feedId", feedId,
          "tilePath", tilePath,
          "message", e.getMessage());

      return null;
    }
    if (tileItem == null || !tileItem.isValid()) {
      String message =
          String.format("INVALID_TILE, feedId: %s, tilePath: %s",
              feedId, tilePath);
      GALogger.warning(TAG, message);
      return null;
    }
    return tileItem;
  }

  /**
   * Orders tiles by header relscore, highest first, with null tiles last. For scores 80 and 95 it
   * returns 1, which places the 95 tile first. Equal scores compare as 0, so the stable sort keeps
   * their prior order.
   */
  private Comparator<TileItem> getTileComparator() {
    return (t1, t2) -> {

      if (t1 == t2) return 0;
      if (t1 == null || t2 == null) return t1 == null ? 1 : -1;

      long relScore1 = t1
          .getHeader()
          .getRelscore();

      long relScore2 = t2
          .getHeader()
          .getRelscore();

      if (relScore1 == relScore2) return 0;
      return relScore1 < relScore2 ? 1 : -1;
    };
  }

  @NonNull
  private ValueEventListener getValueEventListener(final FirebaseRequestParam fbReqParam,
      final FirebaseCallback firebaseCallback, FeedStatus feedStatus) {
    return new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        processDataSnapshotV2(fbReqParam, dataSnapshot, firebaseCallback, feedStatus);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // A cancelled relscore read reports its code and message to the callback, and no tile
        // fetching starts.
        firebaseCallback.onFetchTileFail("[ERROR] code: " + databaseError.getCode()
            + ", message: " + databaseError.getMessage());
      }
    };
  }

  @Override
  public Observable<TileItem> setChangeListener(String feedId) {
    return setChangeListenerInternalOnOrderList(feedId);
  }

  @Override
  public void removeFirebaseEventListeners() {
    // This only detaches the listeners; both maps keep their entries.
    Iterator<String> iterator = childEventListenerMap.keySet()
        .iterator();
    while (iterator.hasNext()) {
      String firebasePath = iterator.next();
      String relfirebasePath = getRelativePath(firebasePath);
      DatabaseReference dbRef = mDatabaseRef.child(relfirebasePath);
      if (dbRef != null) {
        dbRef.removeEventListener(childEventListenerMap.get(firebasePath));
      }
    }

    Iterator<String> iterator2 = valueEventListenerMap.keySet()
        .iterator();
    while (iterator2.hasNext()) {
      String firebasePath = iterator2.next();
      String relfirebasePath = getRelativePath(firebasePath);
      DatabaseReference dbRef = mDatabaseRef.child(relfirebasePath);
      if (dbRef != null) {
        dbRef.removeEventListener(valueEventListenerMap.get(firebasePath));
      }
    }
  }

  /**
   * Turns a full node URL into a path for child(). The scheme-prefixed forms are replaced before
   * the bare host, since replacing the host first would leave the scheme text behind. For example,
   * the relscore node URL becomes /feed/{feedId}/relscore.
   */
  private String getRelativePath(String firebasePath) {
    return firebasePath.replace("https://app-database.example", "")
        .replace("http://app-database.example", "")
        .replace("app-database.example", "");
  }

  private Observable<TileItem> setChangeListenerInternalOnOrderList(String feedId) {
    // Captured when setChangeListener is called, not on subscribe. CREATE events whose order
    // timestamp is older than this are treated as tiles already loaded.
    long currentTimeMillis = System.currentTimeMillis();
    FirebaseWithPaginationFromRelScoreImpl impl = this;
    return Observable.create(emitter -> {
      DatabaseReference query = mDatabaseRef.child("feed")
          .child(feedId)
          .child("order");

      query.keepSynced(KEEP_SYNCED);
      // Each child of the order node is keyed by tile id and holds a creation timestamp.
      ChildEventListener eventListener = query.addChildEventListener(new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
          onChange(dataSnapshot, s, FBEventType.CREATE);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
          onChange(dataSnapshot, s, FBEventType.UPDATE);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
          onChange(dataSnapshot, null, FBEventType.DELETE);
        }

        // Moves emit nothing.
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          emitter.onError(databaseError.toException());
        }

        private void onChange(DataSnapshot dataSnapshot, String s, FBEventType fbEventType) {
          String tileId = dataSnapshot.getKey();
          // The value is unboxed directly, so each order entry is expected to hold a number.
          long createdTimesStamp = dataSnapshot.getValue(Long.class);

          /**
           * return if fbEventType is CREATE and it is a old item
           */
          if (fbEventType == FBEventType.CREATE

              && (createdTimesStamp < currentTimeMillis)) return;

          // UPDATE and DELETE always reach this point. The tile is re-read from the tiles node and
          // emitted only if it is valid and the subscriber is still attached, so a removed tile
          // whose data is gone emits nothing. Fetch failures are ignored.
          impl.getTile(feedId, tileId, new FirebaseCallback() {
            @Override
            public void onFetchTileFromFirebaseComplete(String feedId, List<TileItem> tileItemList) {
              if (Assert.isNonEmpty(tileItemList)) {
                TileItem tileItem = tileItemList.get(0);
                if (!emitter.isDisposed()) {
                  emitter.onNext(tileItem);
                }
              }
            }

            @Override
            public void onFetchTileFail(String error) {

            }
          });
        }
      });
      // Disposing the Observable detaches this listener. The map entry below also lets
      // removeFirebaseEventListeners detach it.
      emitter.setCancellable(() -> query.removeEventListener(eventListener));
      if (eventListener != null) {
        childEventListenerMap.put(query.getRef()
            .toString(), eventListener);
      }
    });
  }

  /**
   * Loads one full tile for a validated triplet and fills in feedId as parentId when the header
   * lacks a valid one. An invalid tile completes without emitting, so it drops out of the final
   * list.
   */
  private Observable<TileItem> fetchSingleTile(String feedId,
      Triplet<String, Boolean, Long> trip) {
    FirebaseWithPaginationFromRelScoreImpl impl = this;
    return Observable.create(emitter -> {
      //dataBase structure is: /feed/{feedId}/tiles/{tileId}
      DatabaseReference dbTileRef = mDatabaseRef.child("feed")
          .child(feedId)
          .child("tiles")
          .child(trip.getFirst());

      dbTileRef.keepSynced(KEEP_SYNCED);

      dbTileRef.addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          TileItem tileItem = impl.readAndValidateTile(dataSnapshot, feedId);
          if (tileItem != null) {
            if (!Assert.isValid(tileItem.getHeader()
                .getParentId())) {
              //sets the parent Id
              tileItem.getHeader()
                  .setParentId(feedId);
            }
            emitter.onNext(tileItem);
          }
          else {
            GALogger.i("TILES_FETCHED",
                feedId + "=> INVALID TILE: " + trip.getFirst());
          }
          if (!emitter.isDisposed()) {
            emitter.onComplete();
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          emitter.onError(databaseError.toException());
        }
      });
    });
  }

  /**
   * Reads only the header of a candidate, a smaller read than the full tile, and emits (tileId,
   * true, score) when the header is valid; an invalid header completes empty. A cancelled read
   * errors, which fails the whole page through onError.
   */
  private Observable<Triplet<String, Boolean, Long>> checkIfValidTile(String feedId,
      RelScore relScore) {
    String tileId = relScore.getTileID();
    Long relscore = relScore.getScore();
    FirebaseWithPaginationFromRelScoreImpl impl = this;
    return Observable.create(emitter -> {
      //dataBase structure is: /feed/{feedId}/tiles/{tileId}/header
      DatabaseReference dbRef = mDatabaseRef.child("feed")
          .child(feedId)
          .child("tiles")
          .child(tileId)
          .child("header");

      dbRef.keepSynced(KEEP_SYNCED);

      dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          /**
           * check for valid header
           */
          Header header = impl.readAndValidateTileHeader(dataSnapshot, feedId);
          if (header != null) {
            if (!emitter.isDisposed()) {
              emitter.onNext(new Triplet<String, Boolean, Long>(tileId, true, relscore));
            }
          }
          if (!emitter.isDisposed()) {
            emitter.onComplete();
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          emitter.onError(databaseError.toException());
        }
      });
    });
  }

  /**
   * Validates all candidates concurrently, sorts the valid ones by score, truncates to
   * reqNumOfTiles, then loads those tiles. Example: a request for 4 reads up to 12 relscore
   * entries. If 9 have valid headers, only the top 4 are loaded. concatMapEager keeps the sorted
   * order, so the final list follows it.
   */
  private Single<List<TileItem>> fetchTilesV2(int reqNumOfTiles,
      List<RelScore> fbTiles,
      String feedId) {
    FirebaseWithPaginationFromRelScoreImpl impl = this;
    // flatMap lets the header reads finish in any order, which is why the collected triplets are
    // sorted afterwards. The sort and truncation change that list in place inside doOnSuccess
    // before it is flattened again.
    return Observable
        .fromIterable(fbTiles)
        .flatMap(fbRelscore -> impl.checkIfValidTile(feedId, fbRelscore))
        .toList()
        .doOnSuccess(triplets -> impl.sortRelscoreTriplets(triplets, reqNumOfTiles))
        .toObservable()
        .flatMapIterable(triplets -> triplets)
        .concatMapEager(triplet -> impl.fetchSingleTile(feedId, triplet))
        .toList();
  }

  /**
   * Sorts by score descending, then tile id descending, and cuts the tail down to reqNumOfTiles.
   * A shorter list is left as
   * is, and reqNumOfTiles 0 empties it.
   */
  private void sortRelscoreTriplets(List<Triplet<String, Boolean, Long>> triplets,
      int reqNumOfTiles) {
    //sort the triplets
    Collections.sort(triplets, new Comparator<Triplet<String, Boolean, Long>>() {
      @Override
      public int compare(Triplet<String, Boolean, Long> t1, Triplet<String, Boolean, Long> t2) {
        // Swapping the arguments to Long.compareTo gives descending scores. Ties fall back to tile
        // id, also descending, so equal scores still get a fixed order.
        int cmp = t2.getThird()
            .compareTo(t1.getThird());
        return cmp != 0 ? cmp : t2.getFirst().compareTo(t1.getFirst());
      }
    });

    //remove extra items
    for (int index = triplets.size() - 1; index >= reqNumOfTiles; index--) {
      // Removing from the tail avoids shifting the remaining elements. For example, 7 triplets
      // with reqNumOfTiles 5 removes indices 6 and then 5.
      triplets.remove(index);
    }
  }

  /**
   * Turns the relscore children, which arrive in ascending value order, into RelScore candidates.
   * The cursor tile is skipped because the endAt bound includes it and the caller already holds
   * it. On a first page getTileId is null and nothing is skipped.
   */
  private void processDataSnapshotV2(final FirebaseRequestParam fbReqParam,
      DataSnapshot dataSnapshot,
      final FirebaseCallback firebaseCallback,
      FeedStatus feedStatus) {
    final List<RelScore> fbTiles = new ArrayList<>();
    Iterator<DataSnapshot> snapshotIterator = dataSnapshot.getChildren()
        .iterator();
    while (snapshotIterator.hasNext()) {
      DataSnapshot dataSnapshotNext = snapshotIterator.next();
      // The cast expects each relscore value to be stored as an integer.
      RelScore relScore = new RelScore(dataSnapshotNext.getKey(),
          (Long) dataSnapshotNext.getValue());

      if (fbReqParam.getTileId() == null || !fbReqParam.getTileId()
          .equals(relScore.getTileID())) {
        fbTiles.add(relScore);
      }
    }

    this.fetchTiles(fbReqParam.getFeedId(), fbTiles, fbReqParam.getNumOfTiles(), firebaseCallback);
  }

  private void fetchTiles(final String feedId, List<RelScore> fbTiles, int numOfTiles,
      final FirebaseCallback firebaseCallback) {
    // Work is subscribed on the io scheduler, and no observeOn follows, so the callback runs on
    // whatever thread emits last.
    this.fetchTilesV2(numOfTiles, fbTiles, feedId)
        .subscribeOn(Schedulers.io())
        .subscribe(new SingleObserver<List<TileItem>>() {
          @Override
          public void onSubscribe(Disposable d) {

          }

          // This final sort uses the relscore stored in each tile header, not the relscore node
          // values used for selection. Ties keep the selection order because Collections.sort is
          // stable.
          @Override
          public void onSuccess(List<TileItem> tileItems) {
            //sort tiles by relscore, highest first
            Collections.sort(tileItems, getTileComparator());
            firebaseCallback.onFetchTileFromFirebaseComplete(feedId, tileItems);
          }

          @Override
          public void onError(Throwable e) {
            firebaseCallback.onFetchTileFail(e.getMessage());
          }
        });
  }

  /**
   * number of tiles to fetch is kept a bit >= numOfTiles
   *
   * @param numOfTiles
   * @return numOfTiles that needed to fetch from fb
   */
  private int getNumOfTilesToFetch(int numOfTiles) {
    // The result is never below five. For example, 1 tile reads 5 entries and 4 tiles read 12. The
    // spare entries cover candidates whose headers fail validation and the skipped cursor entry.
    return Math.max(5, 3 * numOfTiles);
  }
}
