/*
 * Loads the user's followed or joined tribes, then pages of bookmarked tiles through
 * BookmarkHandler, and publishes the results and later tile changes as LiveData for
 * BookmarkedFeedActivity. Each stream subscribes on the io scheduler and delivers with postValue,
 * so observers receive values on the main thread. Every subscription joins one
 * CompositeDisposable, which is disposed in onCleared along with the bookmark listener.
 */
package in.mpower.getactive.mapp.android.feed.ui.bookmark;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.firebase.bookmark.BookmarkHandler;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeList;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkedFeedViewModel extends ViewModel {

	private MutableLiveData<Boolean> noBookmarksFoundLiveData = new MutableLiveData<>();
	private MutableLiveData<Map<String, Tribe>> tribeMapLiveData = new MutableLiveData<>();
	private MutableLiveData<List<TileItem>> bookmarkedTilesLiveData = new MutableLiveData<>();
	private MutableLiveData<String> onTileItemRemovedLiveData = new MutableLiveData<>();
	private MutableLiveData<TileItem> onTileItemUpdatedLiveData = new MutableLiveData<>();

	private CompositeDisposable compositeDisposable = new CompositeDisposable();
	/**
	 * Only an empty first fetch means the user has no bookmarks. An empty later page just ends
	 * paging and posts nothing.
	 */
	private boolean isFirstFetch = true;

	@Override
	protected void onCleared() {
		super.onCleared();
		// Disposing stops delivery from the tribe, page and listener subscriptions, so no LiveData
		// is posted after the view model is gone.
		compositeDisposable.dispose();
		BookmarkHandler.clearBookmarkListener();
	}

	LiveData<Boolean> getNoBookmarksFoundLiveData() {
		return noBookmarksFoundLiveData;
	}

	LiveData<Map<String, Tribe>> getTribeMapLiveData() {
		return tribeMapLiveData;
	}

	LiveData<List<TileItem>> getBookmarkedTilesLiveData() {
		return bookmarkedTilesLiveData;
	}

	LiveData<String> getOnTileItemRemovedLiveData() {
		return onTileItemRemovedLiveData;
	}

	LiveData<TileItem> getOnTileItemUpdatedLiveData() {
		return onTileItemUpdatedLiveData;
	}

	/**
	 * Tiles are requested only once the tribe stream completes or fails, so tribe loading always
	 * runs first.
	 */
	void loadTribesAndBookmarkedFeeds() {
		loadTribes();
	}

	private void loadTribes() {
		// Bookmarks are requested in onComplete. If fetching tribes fails, onError runs
		// instead, and bookmarks are still loaded without the tribe map.
		new TribeService()
				.fetchTribes(AuthManager.getInstance().getCurrentLoggedInUser())
				.subscribeOn(Schedulers.io())
				.subscribe(new Observer<TribeList>() {
					@Override
			    	public void onSubscribe(Disposable d) {
						compositeDisposable.add(d);
					}

					@Override
					public void onNext(TribeList tribeList) {
						// Keyed by tribe id, so a repeated id keeps the last tribe.
						Map<String, Tribe> tribeMap = new HashMap<>();
						for (Tribe tribe : tribeList.getFollowingOrJoined()) {
							tribeMap.put(tribe.getId(), tribe);
						}

						tribeMapLiveData.postValue(tribeMap);
					}

					@Override
					public void onError(Throwable e) {
						GALogger.e("BookmarkFeedViewModel", e.getMessage());
						loadBookmarkedTiles();
					}

					@Override
					public void onComplete() {
				    	loadBookmarkedTiles();
					}
				});
	}

	/**
	 * Called once after the tribe load and again by the activity's scroll listener for each
	 * further page.
	 */
	void loadBookmarkedTiles() {
		BookmarkHandler.fetchBookmarkedTiles()
				.subscribeOn(Schedulers.io())
				.subscribe(new SingleObserver<List<TileItem>>() {
					@Override
					public void onSubscribe(Disposable d) {
						compositeDisposable.add(d);
					}

					@Override
					public void onSuccess(List<TileItem> tileItems) {
						if (!tileItems.isEmpty()) {
							// postValue keeps only the latest pending value, so if two pages were
							// posted before the main thread ran, the observer would see only the
							// second.
							bookmarkedTilesLiveData.postValue(tileItems);
							// Runs after every non-empty page, each time adding another listener
							// subscription to the disposable.
							listenForTileChanges();
						} else if (isFirstFetch) {
							noBookmarksFoundLiveData.postValue(true);
						}

						// Cleared after any success, empty or not. An error leaves it set.
						isFirstFetch = false;
					}

					@Override
					public void onError(Throwable e) {
						// Failures are only logged, and nothing is posted.
						GALogger.e("BookmarkFeedViewModel", e.getMessage());
					}
				});
	}

	private void listenForTileChanges() {
		BookmarkHandler
				.setListener()
				.subscribeOn(Schedulers.io())
				.subscribe(new Observer<TileItem>() {
					@Override
					public void onSubscribe(Disposable d) {
						compositeDisposable.add(d);
					}

					@Override
					public void onNext(TileItem tileItem) {
						// A deleted tile is reported by id for removal. Any other change carries
						// the whole tile for an in-place update.
						if (tileItem.getHeader().isDeleted()) {
							onTileItemRemovedLiveData.postValue(tileItem.getHeader().getTileId());
						} else {
							onTileItemUpdatedLiveData.postValue(tileItem);
						}
					}

					// Listener errors and completion are ignored.
					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onComplete() {

					}
				});
	}
}
