/*
 * Stores the user's bookmarks in Firebase Realtime Database and turns them back into feed tiles.
 * Bookmarks live under bookmarks/<encoded user id>/<tile id> and are soft-deleted by a flag.
 * fetchBookmarkedTiles pages backwards from the most recently created bookmark, using a cursor
 * kept in static fields, and reads each bookmarked tile from feed/<feed id>/tiles/<tile id>. Every
 * page records tile-to-feed pairs, which setListener later turns into live listeners, and
 * removeBookmark and clearBookmarkListener detach them. All of this state is static and shared, so
 * clearBookmarkListener must run before paging can start again from the newest bookmark.
 */
package in.mpower.getactive.mapp.android.feed.firebase.bookmark;

import android.util.Pair;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.constants.AnalyticParamsConstant;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.FeedAnalyticEventConstant;
import in.mpower.getactive.mapp.android.feed.firebase.models.Bookmarks;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@GaAnalytics(feature = in.mpower.getactive.mapp.android.common.analytics.models.AppFeature.BOOKMARK)
public class BookmarkHandler {
//	bookmarks > userId > {TileId, BookmarkInfo}

	private static DatabaseReference mDatabaseRef;
	private static final String TAG = BookmarkHandler.class.getSimpleName();
	private static final String BOOKMARK_PATH = "bookmarks/%s";
	private static final String TILES_PATH = "feed/%s/tiles/%s";
	private static final String BOOKMARK_ORDERING_PATH = "createdAt";
	private static final FeedUtil feedUtil = FeedUtil.getDefaultInstance();

	static {
		mDatabaseRef = FirebaseDatabase.getInstance().getReference();
	}

	/**
	 * Writes the whole bookmark object under its tile id, so bookmarking the same tile again
	 * replaces the earlier entry. It then publishes a create event with the tile id and category.
	 */
	public static void createBookmark(TileItem tile){
		Bookmarks.Bookmark bookmark = Bookmarks.Bookmark.getInstance(tile);

		mDatabaseRef.child(String.format(BOOKMARK_PATH, feedUtil.getEncodedId(currUserId())))
				.child(bookmark.getTileId())
				.setValue(bookmark)	;
		AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder()
		  .withEventType(ContentEventType.CREATE)
		  .withName(FeedAnalyticEventConstant.CREATE_BOOKMARK)
				.withParam(AnalyticParamsConstant.ITEM_ID, tile.getHeader().getTileId())
				.withParam(FeedAnalyticEventConstant.POST_CATEGORY, tile.getHeader().getCategory()), BookmarkHandler.class);
	}

	/**
	 * Page size for limitToLast; a page of exactly 20 children is the signal that more may follow.
	 */
	public static final Integer BOOKMARK_PAGE_SIZE = 20;
	/**
	 * Paging cursor: the createdAt and tile id of the oldest bookmark read so far. The timestamp
	 * is only used once a tile id is set, and both are set together, so the initial value never
	 * reaches a query.
	 */
	private static AtomicLong FETCH_FROM_TS = new AtomicLong(System.currentTimeMillis());
	private static String FETCH_FROM_TILEID = null;
	/**
	 * Tile id to live listener; lets setListener skip tiles already being watched and lets removal
	 * find the listener to detach.
	 */
	private static Map<String, FirebaseRefListener> listenerMap = new HashMap<>();
	/**
	 * Tile id to feed id for each undeleted bookmark that paging returned; setListener needs the
	 * feed id to build the tile path.
	 */
	private static Map<String, String> fetchedTilesMap = new HashMap<>();
	private static final AtomicBoolean isNoMoreTiles = new AtomicBoolean(false);

	private static Single<List<Bookmarks.Bookmark>> fetchBookmarkList(){
		SingleOnSubscribe<List<Bookmarks.Bookmark>> onSubscribe = new SingleOnSubscribe<List<Bookmarks.Bookmark>>() {
			@Override
			public void subscribe(final SingleEmitter<List<Bookmarks.Bookmark>> emitter) throws Exception {
				Query queryRef = mDatabaseRef.child(String.format(BOOKMARK_PATH, feedUtil.getEncodedId(currUserId())))
						.orderByChild(BOOKMARK_ORDERING_PATH);

				// endAt with both the timestamp and the tile key makes the cursor bookmark the
				// last child included, and the key breaks ties between bookmarks with the same
				// createdAt. limitToLast then takes the 20 children ending there, so the cursor
				// itself comes back on each later page.
				if (null != FETCH_FROM_TILEID) {
					queryRef = queryRef.endAt(FETCH_FROM_TS.get(), FETCH_FROM_TILEID);
				}

				queryRef = queryRef.limitToLast(BOOKMARK_PAGE_SIZE);
				// Keeps this query mirrored in the local cache.
				queryRef.keepSynced(true);

				ValueEventListener valueEventListener = new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						Iterator<DataSnapshot> iter = snapshot.getChildren().iterator();
						List<Bookmarks.Bookmark> bookmarkList = new ArrayList<Bookmarks.Bookmark>();
						Bookmarks.Bookmark oldestBookmark = null;
						int childCount = 0;
						while (iter.hasNext()){
							DataSnapshot bookmarkSnapshot = iter.next();
							childCount++;
							try{
								// A child that fails to deserialize is logged and skipped, but it
								// still counts toward childCount.
								Bookmarks.Bookmark bookmark = bookmarkSnapshot.getValue(Bookmarks.Bookmark.class);
								if (oldestBookmark == null) {
									oldestBookmark = bookmark;
								}
								// Soft-deleted bookmarks and the repeated cursor bookmark are kept
								// out of the page, but they can still become the next cursor.
								if (!bookmark.getIsDeleted() && (FETCH_FROM_TILEID == null || !bookmark.getTileId().equals(FETCH_FROM_TILEID))) {
									bookmarkList.add(bookmark);
									fetchedTilesMap.put(bookmark.getTileId(), bookmark.getFeedId());
								}
							} catch(Exception ex){
								GALogger.e(TAG, ex.getMessage());
							}
						}

						// False when the oldest child is already the cursor, so a page that cannot
						// advance is never read again.
						boolean cursorMoves = oldestBookmark != null && !oldestBookmark.getTileId().equals(FETCH_FROM_TILEID);
						if (oldestBookmark != null) {
							int size = bookmarkList.size();
							// Children arrive in ascending createdAt order, so the first child is
							// the oldest and becomes the next cursor, even if it was filtered out.
							FETCH_FROM_TS.set(oldestBookmark.getCreatedAt());
							FETCH_FROM_TILEID = oldestBookmark.getTileId();
						}

						// A full page whose entries were all dropped doesn't end the list: callers
						// take an empty page as the end, so the next page is read at once.
						if (bookmarkList.isEmpty() && childCount == BOOKMARK_PAGE_SIZE && cursorMoves) {
							// The nested read uses the cursor just moved and hands its result or
							// error to this emitter, and setDisposable ties it to this
							// subscription. For example, 20 children all flagged deleted move the
							// cursor to the oldest of them, and the 20 before it are read next.
							emitter.setDisposable(fetchBookmarkList().subscribe(emitter::onSuccess, emitter::onError));
							return;
						}

						Collections.sort(bookmarkList, new Bookmarks.BookmarkComparator());
						emitter.onSuccess(bookmarkList);
					}

					@Override
					public void onCancelled(DatabaseError error) {
						emitter.onError(error.toException());
					}
				};
				// Reads once per subscription, so each subscribe issues a fresh query with the
				// cursor as it stands at that moment.
				queryRef.addListenerForSingleValueEvent(valueEventListener);
			}
		};
		return Single.create(onSubscribe);
	}

	/**
	 * Emits the tile at most once and then completes, so a missing, invalid or deleted tile drops
	 * out of the list instead of failing it; only a cancelled read fails.
	 */
	private static Observable<TileItem> fetchTileItem(final Bookmarks.Bookmark bookmark){
		ObservableOnSubscribe<TileItem> onSubscribe = new ObservableOnSubscribe<TileItem>() {
			@Override
			public void subscribe(final ObservableEmitter<TileItem> emitter) throws Exception {
				mDatabaseRef.child(String.format(TILES_PATH, bookmark.getFeedId(), bookmark.getTileId()))
						.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot tileDataSnapshot) {
								try{
									TileItem tile = tileDataSnapshot.getValue(TileItem.class);
									// A tile deleted in the feed also soft-deletes its bookmark
									// and drops it from both maps, so later pages and listeners
									// skip it.
									handleTileIfDeleted(tile);
									if (tile!=null && tile.isValid() && !tile.getHeader().isDeleted()) {
										emitter.onNext(tile);
									}
								} catch(Exception e){
									GALogger.e(TAG, e.getMessage());
								}
								emitter.onComplete();
							}

							@Override
							public void onCancelled(DatabaseError error) {
								emitter.onError(error.toException());
							}
						});
			}
		};
		return Observable.create(onSubscribe);
	}

	private static void handleTileIfDeleted(TileItem tile) {
		if (tile.getHeader().isDeleted()) {
			removeBookmark(tile.getHeader().getTileId());
			listenerMap.remove(tile.getHeader().getTileId());
			fetchedTilesMap.remove(tile.getHeader().getTileId());
		}
	}

	/**
	 * Reads one page per subscription, because each subscription advances the shared cursor.
	 * flatMap runs the tile reads concurrently, so the list follows the order the reads finish in
	 * rather than bookmark order. toList waits for every read to complete, and an empty bookmark
	 * page gives an empty list.
	 */
	public static Single<List<TileItem>> fetchBookmarkedTiles(){
		Single<List<Bookmarks.Bookmark>> listSingle = fetchBookmarkList();
		Observable<List<Bookmarks.Bookmark>> listObservable = listSingle.toObservable();
		Observable<Bookmarks.Bookmark> bookmarkObservable = listObservable.flatMapIterable(new Function<List<Bookmarks.Bookmark>, Iterable<Bookmarks.Bookmark>>() {
			@Override
			public Iterable<Bookmarks.Bookmark> apply(List<Bookmarks.Bookmark> bookmarkList) throws Exception {
				return bookmarkList;
			}
		});
		return bookmarkObservable.flatMap(new Function<Bookmarks.Bookmark, ObservableSource<TileItem>>() {
			@Override
			public ObservableSource<TileItem> apply(Bookmarks.Bookmark bookmark) throws Exception {
				return fetchTileItem(bookmark);
			}
		}).toList();
	}

	/**
	 * Detaches any live listener first, then sets isDeleted instead of removing the node, so
	 * paging can still use the bookmark as a cursor but never returns it.
	 */
	public static void removeBookmark(String tileId){
		// remove listener
		removeBookmarkedTileListener(tileId);
		mDatabaseRef.child(String.format(BOOKMARK_PATH, feedUtil.getEncodedId(currUserId())))
				.child(tileId)
				.child("isDeleted")
				.setValue(true);
		listenerMap.remove(tileId);
		fetchedTilesMap.remove(tileId);
	}

	/**
	 * Only detaches; the caller removes the map entry. keepSynced(false) stops the tile being
	 * mirrored locally.
	 */
	private static void removeBookmarkedTileListener(String tileId) {
		if (listenerMap.containsKey(tileId)) {
			FirebaseRefListener firebaseRefListener = listenerMap.get(tileId);
			firebaseRefListener.getDbRef().removeEventListener(firebaseRefListener.getListener());
			firebaseRefListener.getDbRef().keepSynced(false);
		}
	}

	/**
	 * Detaches every live listener, then clears both maps and the cursor tile id, so the next
	 * fetchBookmarkedTiles starts again from the most recent bookmark.
	 */
	public static void clearBookmarkListener(){
		for (String tileId : listenerMap.keySet()) {
			removeBookmarkedTileListener(tileId);
		}
		listenerMap.clear();
		fetchedTilesMap.clear();
		FETCH_FROM_TILEID = null;
	}

	private static String currUserId(){
		return AuthManager.getInstance().getCurrentLoggedInUser();
	}

	/**
	 * The pending pairs are gathered when setListener is called, not on subscribe. Each pair
	 * yields a stream that never completes, so the merged Observable keeps emitting tile updates
	 * and ends only with an error from a cancelled read; with no pending tiles it completes at
	 * once.
	 */
	public static Observable<TileItem> setListener(){
		return Observable.just(getTileFeedPairList()).flatMapIterable(new Function<List<Pair<String, String>>, Iterable<Pair<String, String>>>() {
			@Override
			public Iterable<Pair<String, String>> apply(List<Pair<String, String>> p) throws Exception {
				return p;
			}
		}).flatMap(new Function<Pair<String, String>, ObservableSource<TileItem>>() {
			@Override
			public ObservableSource<TileItem> apply(Pair<String, String> p) throws Exception {
				return addTileListener(p.first, p.second);
			}
		});
	}

	/**
	 * Pairs are (tile id, feed id) for fetched bookmarks that have no listener yet.
	 */
	private static List<Pair<String, String>> getTileFeedPairList(){
		List<Pair<String, String>> tileFeedPairList = new ArrayList<>();
		for (String id: fetchedTilesMap.keySet()) {
			String feedId = fetchedTilesMap.get(id);
			if (!listenerMap.containsKey(id)) {
				tileFeedPairList.add(new Pair<>(id, feedId));
			}
		}

		return tileFeedPairList;
	}

	/**
	 * The listener is stored in listenerMap on subscribe, and every later change to the tile
	 * arrives as another item. Unlike fetchTileItem, a valid deleted tile is still emitted after
	 * its bookmark is removed, so subscribers see the deletion.
	 */
	private static Observable<TileItem> addTileListener(String tileId, String feedId) {
		ObservableOnSubscribe<TileItem> onSubscribe = new ObservableOnSubscribe<TileItem>() {
			@Override
			public void subscribe(final ObservableEmitter<TileItem> emitter) {
				final DatabaseReference tileRef = mDatabaseRef
						.child(String.format(TILES_PATH, feedId, tileId));
				tileRef.keepSynced(true);
				ValueEventListener valueEventListener = new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						try{
							TileItem tile = snapshot.getValue(TileItem.class);
							handleTileIfDeleted(tile);
							if (tile!=null && tile.isValid()){
								emitter.onNext(tile);
							}
						}catch(Exception ex){
							GALogger.e(TAG, ex.getMessage());
						}

					}

					@Override
					public void onCancelled(DatabaseError error) {
						emitter.onError(error.toException());
					}
				};
				tileRef.addValueEventListener(valueEventListener);
				listenerMap.put(tileId, FirebaseRefListener.getInstance(tileRef, valueEventListener));
			}
		};
		return Observable.create(onSubscribe);
	}
	/**
	 * Pairs a database reference with the listener attached to it, so both the listener and
	 * keepSynced can be undone later.
	 */
	public static class FirebaseRefListener {
		DatabaseReference dbRef;
		ValueEventListener listener;

		public DatabaseReference getDbRef() {
			return dbRef;
		}

		public ValueEventListener getListener() {
			return listener;
		}

		public static FirebaseRefListener getInstance(DatabaseReference dbRef, ValueEventListener listener) {
			FirebaseRefListener firebaseRefListener = new FirebaseRefListener();
			firebaseRefListener.dbRef = dbRef;
			firebaseRefListener.listener = listener;
			return firebaseRefListener;
		}
	}

}
