/*
 * Shows the signed-in user's bookmarked tiles as a paged list fed by BookmarkedFeedViewModel.
 * onCreate sets up the views and a loading shimmer, then observes the view model's streams for an
 * empty result, the tribe map, pages of tiles, removed tile ids and updated tiles, and starts the
 * first load. Tiles sit in bookmarkedTileItems, the same list the adapter renders. tilePositionMap
 * maps each tile id to its index there, so removal and update events can find their row. Scrolling
 * near the end requests the next page, and isAlreadyFetchingBookmarkedTiles allows only one
 * request at a time.
 */
package in.mpower.getactive.mapp.android.feed.ui.bookmark;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.bookmark.BookmarkHandler;
import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.TileDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.adapters.FeedHomeAdapter;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetOptionForEditDelete;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetSelectedListener;
import in.mpower.getactive.mapp.android.feed.ui.interfaces.TileListenerCallback;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@GaAnalytics(feature = AppFeature.BOOKMARK)
public class BookmarkedFeedActivity extends AppCompatActivity implements TileListenerCallback, BottomSheetSelectedListener {

	private LinearLayoutManager bookmarkedFeedLayoutManager;
	private ShimmerFrameLayout feedLoadingSfl;
	private RecyclerView bookmarkedFeedRv;
	private TextView noBookmarksTv;
	/**
	 * Shared by reference with FeedHomeAdapter, so every change here must be followed by the
	 * matching notify call on the adapter.
	 */
	private List<TileItem> bookmarkedTileItems = new ArrayList<>();
	/**
	 * Filled with putAll rather than replaced, because the adapter and the tile details screen
	 * hold this same instance.
	 */
	private Map<String, Tribe> tribeMapFollowedByCurrentUser = new HashMap<>();
	private BottomSheetOptionForEditDelete bottomSheetDialog;
	private TileItem moreButtonClickedTileItem = null;
	private FeedHomeAdapter bookmarkFeedAdapter = null;
	/**
	 * Maps each tile id to its index in bookmarkedTileItems. Indexes after a removed tile shift
	 * down, so the map is rebuilt on every removal.
	 */
	private Map<String, Integer> tilePositionMap = new HashMap<>();
	/**
	 * Set when a page is requested and cleared only when the tiles observer receives a page.
	 */
	private boolean isAlreadyFetchingBookmarkedTiles = false;
	/**
	 * Half a page, using integer division. A page size of 20 gives 10, so with 20 tiles loaded,
	 * showing position 10 or later triggers the next fetch.
	 */
	private final int FETCH_BOOKMARK_THRESHOLD = BookmarkHandler.BOOKMARK_PAGE_SIZE.intValue() / 2;

	private BookmarkedFeedViewModel bookmarkedFeedViewModel = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarked_feed);
		initializeViews();
		initializeViewModel();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void initializeViews() {
		ImageView backView = findViewById(R.id.back_iv);
		feedLoadingSfl = (ShimmerFrameLayout) findViewById(R.id.rv_feed_loading_sfl);
		bookmarkedFeedRv = findViewById(R.id.bookmarked_feed_rv);
		noBookmarksTv = findViewById(R.id.no_bookmarks_tv);

		bookmarkedFeedLayoutManager = new LinearLayoutManager(this);
		bookmarkedFeedRv.setLayoutManager(bookmarkedFeedLayoutManager);

		backView.setOnClickListener((v) -> onBackPressed());
		bookmarkedFeedRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Load more bookmarks while the last visible position is within the fetch threshold
				if (!isAlreadyFetchingBookmarkedTiles
						&& bookmarkedFeedLayoutManager.findLastVisibleItemPosition() >= bookmarkedTileItems.size() - FETCH_BOOKMARK_THRESHOLD
						&& !bookmarkedTileItems.isEmpty()) {
					// Set before the call because the listener fires on every scroll state change,
					// and repeated changes would otherwise request the same page again.
					isAlreadyFetchingBookmarkedTiles = true;
					bookmarkedFeedViewModel.loadBookmarkedTiles();
				}
			}
		});

		feedLoadingSfl.startShimmer();

		AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder().withEventType(ContentEventType.VIEW).withName("view_bookmark_screen"), BookmarkedFeedActivity.class);
	}

	private void initializeViewModel() {
		bookmarkedFeedViewModel = ViewModelProviders.of(this).get(BookmarkedFeedViewModel.class);
		bookmarkedFeedViewModel.getNoBookmarksFoundLiveData().observe(this, (Boolean noBookmarks) -> {
			if (noBookmarks != null && noBookmarks) {
				hideShimmer();
				noBookmarksTv.setVisibility(View.VISIBLE);
			}
		});

		// The view model requests tiles only after the tribe stream ends, so the map is normally
		// filled before the first page reaches the adapter.
		bookmarkedFeedViewModel.getTribeMapLiveData().observe(this, (Map<String, Tribe> tribeMap) -> {
			if (tribeMap != null) {
				tribeMapFollowedByCurrentUser.putAll(tribeMap);
			}
		});

		bookmarkedFeedViewModel.getBookmarkedTilesLiveData().observe(this, (List<TileItem> bookmarks) -> {
			if (bookmarks != null) {
				isAlreadyFetchingBookmarkedTiles = false;

				if (bookmarkFeedAdapter == null) { // Load the first set of bookmarked tiles
					hideShimmer();
					bookmarkedFeedRv.setVisibility(View.VISIBLE);
					bookmarkedTileItems.addAll(bookmarks);
					bookmarkFeedAdapter = new FeedHomeAdapter(this, bookmarkedTileItems, tribeMapFollowedByCurrentUser, this, true);
					bookmarkedFeedRv.setAdapter(bookmarkFeedAdapter);
				} else {
					addNewTiles(bookmarks);
				}

				// Runs in both branches and numbers the new tiles from the current map size, which
				// matches their appended positions.
				populateTilePositionMap(bookmarks);
			}
		});

		bookmarkedFeedViewModel.getOnTileItemRemovedLiveData().observe(this, (String tileId) -> {
			if (Assert.isValid(tileId) && tilePositionMap.containsKey(tileId)) {
				removeTile(tilePositionMap.get(tileId));
			}
		});

		bookmarkedFeedViewModel.getOnTileItemUpdatedLiveData().observe(this, (TileItem tileItem) -> {
			if (tileItem != null) {
				updateTile(tileItem);
			}
		});

		bookmarkedFeedViewModel.loadTribesAndBookmarkedFeeds();
		// Blocks scroll-triggered fetches until the first page arrives.
		isAlreadyFetchingBookmarkedTiles = true;
	}

	private void hideShimmer() {
		feedLoadingSfl.stopShimmer();
		feedLoadingSfl.setVisibility(View.GONE);
	}

	@Override
	public void selectedOptionListener(int selectedPosition) {
		bottomSheetDialog.dismiss();
		// Option 5 removes the bookmark
		if (5 == selectedPosition) {
			// moreButtonClickedTileItem was set by onUserActionTile just before the sheet opened.
			final String tileIdToDelete = moreButtonClickedTileItem.getHeader().getTileId();
			BookmarkHandler.removeBookmark(tileIdToDelete);
			// The row is removed at once instead of waiting for the change listener. Because the
			// position map is then rebuilt, a later removal event for this id finds no entry and
			// does nothing.
			removeTile(tilePositionMap.get(tileIdToDelete));
		}
	}

	@Override
	public void onTileSelected(TileItem tileItem, boolean isTribe) {
		Intent intent = new Intent(BookmarkedFeedActivity.this, TileDetailsActivity.class);
		intent.putExtra("object", tileItem);
		// A HashMap is Serializable, so the cast lets the whole map travel as one extra.
		intent.putExtra("tribeList", (Serializable) tribeMapFollowedByCurrentUser);
		intent.putExtra("tileMayChangedId", tileItem.getHeader().getTileId());
		startActivityForResult(intent, Constants.CHILD_CHANGED);
		overridePendingTransition(R.anim.slide_out_up, R.anim.stay);
	}

	@Override
	public void onTileShare(TileItem tileItem) {
		Intent intent = new Intent(this, CreateTileActivity.class);
		intent.putExtra("isTribe", false);
		intent.putExtra("isUpdate", 3);
		intent.putExtra("object", tileItem);
		startActivityForResult(intent, Constants.SHARE_REQUEST);
	}

	@Override
	public void onUserActionTile(TileItem tileItem, boolean isTribe) {
		moreButtonClickedTileItem = tileItem;
		showBottomSheetFragment();
	}

	private void showBottomSheetFragment() {
		bottomSheetDialog = BottomSheetOptionForEditDelete.getInstance(false, true);
		bottomSheetDialog.show(getSupportFragmentManager(), "BottomSheet Fragment");
	}

	private void addNewTiles(@NonNull final List<TileItem> newTiles) {
		// New tiles go after the current end. For example, with 20 loaded and 10 new, the adapter
		// is told of 10 insertions starting at 20.
		int insertPosition = bookmarkedTileItems.size();
		bookmarkedTileItems.addAll(newTiles);
		bookmarkFeedAdapter.notifyItemRangeInserted(insertPosition, newTiles.size());
	}

	private void removeTile(final int position) {
		// position is an int, so List.remove(int) removes by index, not by object.
		bookmarkedTileItems.remove(position);
		bookmarkFeedAdapter.notifyItemRemoved(position);
		showNoBookmarkMessageIfAllBookmarksAreRemoved();
		// Must follow the list removal, since the map is rebuilt from the list as it now stands.
		updateTilePositionMapAfterRemoval();
	}

	private void showNoBookmarkMessageIfAllBookmarksAreRemoved() {
		// The layout manager's count follows the adapter, which reads the same list, so zero means
		// the last bookmark has just been removed.
		if (bookmarkedFeedLayoutManager.getItemCount() == 0) {
			bookmarkedFeedRv.setVisibility(View.GONE);
			noBookmarksTv.setVisibility(View.VISIBLE);
		}
	}

	private void updateTile(@NonNull final TileItem tileItem) {
		String tileId = tileItem.getHeader().getTileId();
		// Updates whose id is not mapped, such as tiles not loaded yet, are dropped. A known tile
		// is replaced in place without changing the order.
		if (Assert.isValid(tileId) && tilePositionMap.containsKey(tileId)) {
			final int tileAdapterPosition = tilePositionMap.get(tileId);
			bookmarkedTileItems.set(tileAdapterPosition, tileItem);
			bookmarkFeedAdapter.notifyItemChanged(tileAdapterPosition);
		}
	}

	private void populateTilePositionMap(@NonNull final List<TileItem> tileItems) {
		// The starting index is the number of ids already mapped. For example, with 20 ids mapped,
		// a page of 10 gets indexes 20 to 29. This matches the list only while tile ids are
		// distinct.
		int position = tilePositionMap.isEmpty() ? 0 : tilePositionMap.size();
		for (TileItem tileItem : tileItems) {
			tilePositionMap.put(tileItem.getHeader().getTileId(), position);
			position++;
		}
	}

	private void updateTilePositionMapAfterRemoval() {
		tilePositionMap.clear();
		int position = 0;
		for (TileItem tileItem : bookmarkedTileItems) {
			tilePositionMap.put(tileItem.getHeader().getTileId(), position);
			position++;
		}
	}
}
