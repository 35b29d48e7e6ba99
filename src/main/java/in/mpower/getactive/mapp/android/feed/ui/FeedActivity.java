/*
 * Shows the user's home feed in a RecyclerView. After Firebase authentication it loads the
 * followed tribes, then the user's list of feed ids, then pages of tiles, and keeps them current
 * through one change subscription per feed plus one for the feed list itself. Every RxJava
 * subscription goes into the single CompositeDisposable `disposable`. tileItemList is handed to
 * the adapter, and each change to it is followed by an adapter notify call; tileIdPosMap locates
 * rows by tile id. onStop schedules a delayed cleanup that drops listeners and subscriptions, and
 * onRestart either cancels it, reloads from scratch if it already ran, or re-sorts the tiles when
 * the last render is stale. Scrolling slides the toolbar, requests the next page near the end and
 * times which tiles stay mostly visible to raise their view counts.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import static in.mpower.getactive.mapp.android.feed.utils.Constants.CHILD_CHANGED;
import static in.mpower.getactive.mapp.android.feed.utils.Constants.SHARE_REQUEST;
import static in.mpower.getactive.mapp.android.feed.utils.Constants.UPDATE_REQUEST;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManagerFactory;
import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.constants.AnalyticParamsConstant;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.analytics.models.UIEventType;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.Constants;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.FeedAnalyticEventConstant;
import in.mpower.getactive.mapp.android.feed.FeedCommunicator;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.FirebaseAuthService;
import in.mpower.getactive.mapp.android.feed.firebase.TileItemComparator;
import in.mpower.getactive.mapp.android.feed.firebase.bookmark.BookmarkHandler;
import in.mpower.getactive.mapp.android.feed.firebase.callbacks.FeedCallback;
import in.mpower.getactive.mapp.android.feed.firebase.service.FeedFetchService;
import in.mpower.getactive.mapp.android.feed.firebase.service.ManageFeedListService;
import in.mpower.getactive.mapp.android.feed.ui.adapters.FeedHomeAdapter;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetOptionForEditDelete;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetSelectedListener;
import in.mpower.getactive.mapp.android.feed.ui.interfaces.TileListenerCallback;
import in.mpower.getactive.mapp.android.feed.ui.model.FeedChangeStatus;
import in.mpower.getactive.mapp.android.feed.ui.model.FeedList;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeList;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.survey.ui.popUpQuestions.FeedbackPopupActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own tile callback, click listener, bottom-sheet option listener and pull-to-refresh
 * listener, so all of these user actions land in this class.
 */
@GaAnalytics(feature = AppFeature.FEED)
public class FeedActivity extends ActivityBase implements TileListenerCallback,
		View.OnClickListener,
		BottomSheetSelectedListener, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "FeedActivity";
	/**
	 * Request code passed with the BLE runtime permission request.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1024;
	/**
	 * 2 * 60 * 1000 = 120000 ms; onRestart re-sorts and redraws the tiles when more time than this
	 * has passed since lastRendered.
	 */
	private static final long REDRAW_TILE_INTERVAL = 2 * 60 * 1000;
	/**
	 * 4 * 60 * 1000 = 240000 ms between onStop and the cleanup that closes all data, unless
	 * onRestart or onDestroy cancels it first.
	 */
	private static final long RESOURCE_CLEANUP_INTERVAL = 4 * 60 * 1000;

	private Toolbar mToolbar;
	
	/**
	 * Shadow applied to the toolbar (Lollipop and later) once the list has scrolled further than
	 * the toolbar's height.
	 */
	private static final float TOOLBAR_ELEVATION = 14f;
	/**
	 * Result of computeVerticalScrollOffset from the last onScrolled; 0 means the list is at its
	 * very top.
	 */
	private int verticalOffset;
	/**
	 * The dy of the last onScrolled; its sign tells the idle handler which way the user was
	 * scrolling.
	 */
	private int scrollingOffset;

	/**
	 * This view holds the shimmering effect
	 */
	private ShimmerFrameLayout shimmeringFeedLayout;
	private TextView newFeedTv;
	/**
	 * Stays null until a non-empty feed list arrives, and is set back to null by cleanup and
	 * refresh; getTopTiles and its callback treat null as "no active load".
	 */
	FeedFetchService feedFetchService;
	private ManageFeedListService manageFeedListService;
	private TribeService tribeService;
	/**
	 * Tiles in display order; index 0 is the top of the feed.
	 */
	private List<TileItem> tileItemList;
	private List<String> feedList;
	private List<Tribe> tribeFollowList;
	private Map<String, Tribe> tribeMapFollowedByUser;
	private RecyclerView rvFeed;
	private RelativeLayout rlNewPost;
	private FeedHomeAdapter feedHomeAdapter;
	private TextView tvMessage;


	SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Item count read from the layout manager during the last scroll, compared with the last
	 * visible position to trigger paging.
	 */
	private int mTotalItemCount = 0;
	private int mLastVisibleItemPosition;
	/**
	 * True while a page request is outstanding, so repeated scroll events do not start overlapping
	 * fetches.
	 */
	private boolean mIsLoading = false;
	/**
	 * Created in initData and replaced in onRestart after cleanup, because a disposed
	 * CompositeDisposable immediately disposes anything added to it later.
	 */
	private CompositeDisposable disposable = null;
	private BottomSheetOptionForEditDelete attachmentOptionDialog;
	/**
	 * Tile whose "more" button opened the bottom sheet; selectedOptionListener reads it and then
	 * clears it.
	 */
	private TileItem moreButtonClickedTileItem = null;
	private String tileMayChangedId = null;
	/**
	 * Tile id to index in tileItemList. A tile id missing here counts as a new tile, so the map is
	 * rebuilt after every insert or remove that shifts indexes.
	 */
	private Map<String, Integer> tileIdPosMap = new HashMap<>();
	/**
	 * Set once the first page has attached per-feed listeners and the feed-list subscription, so
	 * later pages do not attach them again; each new feed-list load resets it.
	 */
	private boolean isListenerAdded = false;
	/**
	 * Tile id to the latest TileItem received, used by getTileItem to map visible rows back to
	 * tiles for view counting.
	 */
	private Map<String, TileItem> tileItemMap = new HashMap<>();
	// Subscriptions of the feeds currently listened to, keyed by feed id.
	private HashMap<String, Disposable> listenedFeeds;
	// Subscription to the user's feed list changes, replaced on each load of the list.
	private Disposable feedListChangesDisposable;
	FirebaseAuthService firebaseAuthService = new FirebaseAuthService();
	private Button btnAttach;

	/**
	 * Written by the authentication callbacks and read by onFirebaseAuth to choose the next step.
	 */
	private FirebaseAuthService.AUTH_RESULT _firebaseAuthResult = FirebaseAuthService.AUTH_RESULT.NOT_AUTHENTICATED;

	/**
	 * Task scheduled when the activity stops, which releases the resources
	 * after a delay unless it is cancelled before.
	 */
	private ResourceCleanupTask resourceCleanupTask = null;

	/**
	 * True once closeData has run; onRestart then has to rebuild the subscriptions and reload the
	 * feed.
	 */
	private boolean cleanedUp = false;
	/**
	 * Time of the last full render; -1 until initData runs.
	 */
	private long lastRendered = -1;

	/**
	 * True between onStop and the next onStart; only read for the "onnext" server-log tag.
	 */
	private boolean stopped = true;

	public static AtomicBoolean shouldReload = new AtomicBoolean(false);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are set up before initData, because initData shows the shimmer layout and starts
		// the async chain whose callbacks touch these views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
		initializeView();
		handleIntent();
		checkIfCurrentDeviceIsBLEAndAskNecessaryPermissionIfRequired();
		initData();
	}

	/**
	 * Initialize TheFeed Services and Data
	 */
	private void initData() {
		// Must exist before authenticateFirebase, whose onSubscribe adds to it.
		disposable = new CompositeDisposable();
		manageFeedListService = new ManageFeedListService();
		tribeService = new TribeService();
		doServerLog("opendata");
		showShimmeringLayout();

		authenticateFirebase();
		lastRendered = System.currentTimeMillis();
	}

	/**
	 * SHOW FEEDBACK ACTIVITY
	 */
	void handleIntent() {
		// When launched with a FEEDBACK_NOTIF extra, the feed also opens FeedbackPopupActivity
		// with the same value; without it nothing happens.
		Intent intent = getIntent();
		if (intent != null) {
			String visionId = intent.getStringExtra("FEEDBACK_NOTIF");
			if (visionId == null) {
				return;
			}
			Intent vActivityIntent = new Intent(this,
					FeedbackPopupActivity.class);
			vActivityIntent.putExtra("FEEDBACK_NOTIF", visionId);
			startActivity(vActivityIntent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Holds the same lock as ResourceCleanupTask.run, so the task either has already finished
		// closeData (cleanedUp is true) or sees itself disabled.
		synchronized (this) {
			// activity is active now.
			cancelCleanup();
		}

		// The old composite was disposed by closeData, so a fresh one is needed before
		// refreshFeedActivity subscribes again.
		if (cleanedUp) {
			disposable = new CompositeDisposable();
			refreshFeedActivity();
			cleanedUp = false;
			doServerLog("reopendata");
		} else {
			// Example: 180000 ms elapsed since lastRendered is more than 120000, so the tiles are
			// re-sorted and redrawn; after 60000 ms nothing happens.
			if (lastRendered > -1) {
				// If last rendered was more than two minutes.
				if ((System.currentTimeMillis() - lastRendered) > REDRAW_TILE_INTERVAL) {
					redrawTiles();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
		// Starts the 240000 ms countdown; returning through onRestart within that time keeps all
		// subscriptions alive.
		scheduleCleanup();
	}
	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending delayed cleanup, then closes the data at once instead of waiting.
		synchronized (this) {
			cancelCleanup();
		}
		closeData();
	}

	/**
	 * The queued task is not taken out of ThreadPool; clearing its flag makes its later run() do
	 * nothing.
	 */
	private void cancelCleanup() {
		if (resourceCleanupTask != null) {
			resourceCleanupTask.setEnabled(false);
		}
		resourceCleanupTask = null;
	}

	private void scheduleCleanup() {
		// Disables any earlier task first, so only the task from the latest stop can close the
		// data.
		cancelCleanup();
		resourceCleanupTask = new ResourceCleanupTask();
		ThreadPool.get().postTaskDelayed(resourceCleanupTask,
				RESOURCE_CLEANUP_INTERVAL);
	}
	/**
	 * Removes the Firebase listeners of both services, disposes every subscription, and nulls
	 * feedFetchService so tile callbacks that arrive late return early.
	 */
	private void closeData() {
		doServerLog("closedata");
		if (manageFeedListService != null) {
			manageFeedListService.removeFirebaseEventListeners();
		}
		if (feedFetchService != null) {
			feedFetchService.removeFirebaseEventListeners();
		}
		disposeObservables();
		feedFetchService = null;
		cleanedUp = true;
	}

	private void onFirebaseAuth() {
		// The auth result arrives asynchronously and may come after the activity has been
		// destroyed.
		if (isDestroyed()) {
			return;
		}
		// SUCCESS continues with tribes and then feeds; the two token errors show a message; any
		// other result only hides the shimmer.
		switch (_firebaseAuthResult) {
		case SUCCESS:
			fetchTribesAndThenFetchFeed();
			break;
		case TOKEN_INET_ERROR:
			hideShimmeringLayout();
			showMessage(R.string.no_feed);
			break;
		case TOKEN_ERROR:
			hideShimmeringLayout();
			showMessage(R.string.error_unknown);
			break;
		default:
			hideShimmeringLayout();
			break;
		}
	}

	/**
	 * 
	 * This methods fetches the FireBase Token and if everything is success than
	 * fetches the list of feeds from firebase
	 * 
	 */
	private void authenticateFirebase() {
		// The Single is observed on the main thread, so onFirebaseAuth can update views directly;
		// a failure is mapped to TOKEN_ERROR and shows the unknown-error text.
		Single<FirebaseAuthService.AUTH_RESULT> result = FirebaseAuthService.doAuth(null);
		result.observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<FirebaseAuthService.AUTH_RESULT>() {
			@Override
			public void onSubscribe(Disposable disposable) {
				FeedActivity.this.disposable.add(disposable);
			}

			@Override
			public void onSuccess(FirebaseAuthService.AUTH_RESULT authResult) {
				_firebaseAuthResult = authResult;
				onFirebaseAuth();
			}

			@Override
			public void onError(Throwable throwable) {
				_firebaseAuthResult = FirebaseAuthService.AUTH_RESULT.TOKEN_ERROR;
				onFirebaseAuth();
			}
		});
	}

	private void showShimmeringLayout() {
		if (shimmeringFeedLayout != null) {
			shimmeringFeedLayout
					.setVisibility(View.VISIBLE);
		}
	}

	private void hideShimmeringLayout() {
		if (shimmeringFeedLayout != null) {
			shimmeringFeedLayout.setVisibility(View.GONE);
		}
	}

	private void showBottomSheetFragment(boolean isTileBelongsToCurrentUser) {
		// The flag tells the sheet whether the tile belongs to the current user; the chosen option
		// comes back through selectedOptionListener.
		attachmentOptionDialog = BottomSheetOptionForEditDelete
				.getInstance(isTileBelongsToCurrentUser);
		attachmentOptionDialog.show(getSupportFragmentManager(),
				"BottomSheet Fragment");
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so that views inflated by this activity pick up
		// the configured fonts.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected String getMenuKey() {
		return FeedCommunicator.navKey;
	}

	/**
	 * This methods initializes the views and set layout data
	 */
	private void initializeView() {
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		// The refresh spinner travels from 0 to 220 px down, without scaling.
		swipeRefreshLayout.setProgressViewOffset(false, 0, 220);
		shimmeringFeedLayout = (ShimmerFrameLayout) findViewById(R.id.rv_feed_loading_sfl);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		// Keeps the toolbar drawn above the list, which scrolls underneath it while the toolbar is
		// translated.
		mToolbar.bringToFront();
		setSupportActionBar(mToolbar);
		tribeFollowList = new ArrayList<>();
		findViewById(R.id.chatbar).setVisibility(View.GONE);
		displayCurrentUserProfile();
		initViews();
		setFonts();
	}

	/**
	 * This method initializes all the views of the layout file.
	 */
	private void initViews() {
		//This TextView act as title of this screen
		findViewById(R.id.tvTitle).setOnClickListener(this);
		//For Chat icon and notification icon
		findViewById(R.id.chatFrame).setOnClickListener(this);
		findViewById(R.id.ivNotification).setOnClickListener(this);
		setNotificationCount();
		setUnseenMessages();
		//The toolbar view to create new post
		rlNewPost = (RelativeLayout) findViewById(R.id.rlnewPost);
		rlNewPost.setOnClickListener(this);
		btnAttach = (Button) findViewById(R.id.btnAttach);
		btnAttach.setOnClickListener(this);
		rvFeed = (RecyclerView) findViewById(R.id.rvFeed);
		rvFeed.smoothScrollToPosition(0);
		mLayoutManager = new LinearLayoutManager(this);
		rvFeed.setLayoutManager(mLayoutManager);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		newFeedTv = (TextView) findViewById(R.id.new_feed_tv);
		tileItemList = new ArrayList<>();
		feedList = new ArrayList<>();
		tribeMapFollowedByUser = new HashMap<>();
		// The adapter receives the tile list and the followed-tribe map; the map is filled later
		// by fetchTribesAndThenFetchFeed.
		feedHomeAdapter = new FeedHomeAdapter(this, tileItemList,
				tribeMapFollowedByUser, this, true);
		rvFeed.setHasFixedSize(true);
		rvFeed.setAdapter(feedHomeAdapter);
		listenedFeeds = new HashMap<>();
		setFeedScrollListener();
		// Starts a view-count timer on each layout pass; the listener removes itself only once the
		// adapter has items, so the first layout that shows tiles also starts a timer.
		rvFeed.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
                        startTimerForViewCount();
						if (feedHomeAdapter.getItemCount() == 0) {
							return;
						}
						rvFeed.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
		// Tapping the "new posts" banner jumps to the newest tile and hides the banner.
		newFeedTv.setOnClickListener(view -> {
			scrollToTopOfTheFeedList();
			hideNewFeedMessage();
		});
	}
	private void scrollToTopOfTheFeedList() {
		rvFeed.scrollToPosition(0);
	}

	/**
	 * Marks Notification on the toolbar
	 */
	private void setNotificationCount() {
		TextView notificationBadge = (TextView) findViewById(R.id.tvBadge);
		if (notificationBadge == null)
			return;
		// The value under NOTIFICATION_UNREAD_COUNT must be an Integer; a null value would throw
		// when it is unboxed to int.
		int notificationCount = ((Integer)CommunicationHandler.getInstance().fetchData("NOTIFICATION_UNREAD_COUNT"));
		int count = notificationCount;
		if (count > 0) {
			notificationBadge.setText(String.valueOf(count));
			notificationBadge.setVisibility(View.VISIBLE);
			// The badge grows from 70% to 100% of its size over 500 ms with a bounce, but only
			// when the count is above zero.
			ScaleAnimation anim = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f);
			anim.setDuration(500);
			anim.setInterpolator(new BounceInterpolator());
			notificationBadge.startAnimation(anim);
		} else {
			notificationBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * This method sets the font, library used Caligraphy
	 */
	private void setFonts() {

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/Cabin-Regular.ttf")
				.setFontAttrId(R.attr.fontPath).build());
	}

	/**
	 * This methods is used to animate the toolbar for show effect
	 */
	private void toolbarAnimateShow(final int verticalOffset) {
		// Slides the toolbar back to translationY 0 in 180 ms; as the animation starts, the shadow
		// is removed at the very top (offset 0) and set to 14 otherwise.
		mToolbar.animate()
				.translationY(0)
				.setInterpolator(new LinearInterpolator())
				.setDuration(180)
				.setListener(
						new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {
								toolbarSetElevation(verticalOffset == 0 ? 0 : TOOLBAR_ELEVATION);
							}
						});
	}

	/**
	 * This methods is used to animate the toolbar on Scrolled to hide
	 */
	private void toolbarAnimateHide() {
		// Slides the toolbar up by its own height in 180 ms and drops the shadow once it is fully
		// hidden.
		mToolbar.animate()
				.translationY(-mToolbar.getHeight())
				.setInterpolator(new LinearInterpolator())
				.setDuration(180)
				.setListener(
						new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animator) {
								toolbarSetElevation(0);
							}
						});
	}

	public static boolean isLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void toolbarSetElevation(float elevation) {

		// setting elevation on controlbar when scrolling the feedlist
		if (isLollipop()) {
			mToolbar.setElevation(elevation);
		}
	}
	private void setFeedScrollListener() {
		rvFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
											 int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// When scrolling stops, the half-moved toolbar snaps fully in or out and a new
				// view-count timer starts for the tiles now visible.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					startTimerForViewCount();
					// animate toolbar on scroll end
					if (scrollingOffset > 0) {

						// After scrolling down the list, the toolbar hides only if the content is
						// scrolled further than the toolbar's height; otherwise it slides back in.
						if (verticalOffset > mToolbar.getHeight())
							toolbarAnimateHide();
						else
							toolbarAnimateShow(verticalOffset);
					} else if (scrollingOffset < 0) {

						// After scrolling up, it hides only if it is already more than 60% hidden
						// and the list is past its height. Example: height 56 and translation -40,
						// which is below -33.6.
						if (mToolbar.getTranslationY() < (-0.6 * mToolbar.getHeight())
								&& verticalOffset > mToolbar.getHeight())
							toolbarAnimateHide();
						else
							toolbarAnimateShow(verticalOffset);
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx,
								   int dy) {
				super.onScrolled(recyclerView, dx, dy);
                // Any scroll ends the timer started at the last idle or layout and may count those
                // views.
                updateViewCountIfNeeded();

				mTotalItemCount = mLayoutManager.getItemCount();
				mLastVisibleItemPosition = mLayoutManager
						.findLastVisibleItemPosition();

				// Paging starts when the last visible row is within 5 of the end. Example: 20
				// items with row 15 visible gives 20 <= 20, so the next page is requested.
				if (!mIsLoading
						&& mTotalItemCount <= (mLastVisibleItemPosition + 5)) {
					// Start a progress spinner
					swipeRefreshLayout.setRefreshing(true);
					getTopTiles();
					mIsLoading = true;
				}
				// Move toolbar based on scrolling indexes
				verticalOffset = rvFeed.computeVerticalScrollOffset();
				scrollingOffset = dy;

				// translationY is at most 0, so this is dy plus the amount already hidden.
				// Example: dy 10 at translation -20 gives 30, and the toolbar moves to -30.
				int toolbarYOffset = (int) (dy - mToolbar.getTranslationY());
				mToolbar.animate().cancel();

				if (scrollingOffset > 0) {

					// Until the sum reaches the toolbar height the toolbar follows the finger;
					// beyond it the toolbar is pinned fully hidden with no shadow.
					if (toolbarYOffset < mToolbar.getHeight()) {
						if (verticalOffset > mToolbar.getHeight()) {
							toolbarSetElevation(TOOLBAR_ELEVATION);
						}
						mToolbar.setTranslationY(-toolbarYOffset);
					} else {
						toolbarSetElevation(0);
						mToolbar.setTranslationY(-mToolbar.getHeight());
					}
					hideNewFeedMessage();
				}
				else if (scrollingOffset < 0) {

					// A negative sum means the upward dy is larger than the hidden part, so the
					// toolbar is shown fully; it loses its shadow only at the very top.
					if (toolbarYOffset < 0) {
						if (verticalOffset <= 0) {
							toolbarSetElevation(0);
						}
						mToolbar.setTranslationY(0);
					} else {
						if (verticalOffset > mToolbar.getHeight())
							toolbarSetElevation(TOOLBAR_ELEVATION);
						mToolbar.setTranslationY(-toolbarYOffset);
					}
				}
				else {
					// show toolbar
					toolbarAnimateShow(0);
				}
			}
		});
	}

	/**
	 * Holds the start time and the tiles that were more than 60% visible; it is created on idle or
	 * layout and consumed by the next scroll.
	 */
	private FeedViewObject feedViewObject;

	private void startTimerForViewCount() {

		feedViewObject = new FeedViewObject();
		feedViewObject.setStartTime(System.currentTimeMillis());

		if (rvFeed != null) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) rvFeed
					.getLayoutManager();
			int firstVisibleItem = layoutManager
					.findFirstVisibleItemPosition();
			int lastVisibleItem = layoutManager
					.findLastVisibleItemPosition();

			// If there aren't any views
			if (firstVisibleItem < 0 && lastVisibleItem < 0)
				return;

			Rect rvRect = new Rect();
			rvFeed.getGlobalVisibleRect(rvRect);

			// Loop through all visible views
			for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
				// Create a rectangle to hold item coords
				Rect r = new Rect();
				// A hidden tile is laid out 0 px tall and has no visible share to measure.
				if (layoutManager.findViewByPosition(i).getHeight() == 0)
					continue;
				// Global rectangles put the item and the list in the same coordinates, so their
				// edges can be compared.
				layoutManager.findViewByPosition(i).getGlobalVisibleRect(r);
				// Calculate the visible percentage of the item
				int percentVisible;
				// If the item reaches past the list's bottom, the visible part runs from its top
				// to the list's bottom. Example: height 200, top 900, list bottom 1000 gives 50%.
				if (r.bottom >= rvRect.bottom)
					percentVisible = ((rvRect.bottom - r.top) * 100)
							/ layoutManager.findViewByPosition(i)
							.getHeight();
				else
					percentVisible = ((r.bottom - rvRect.top) * 100)
							/ layoutManager.findViewByPosition(i)
							.getHeight();

				// An item wholly inside the list measures from the list's top to the item's
				// bottom, which can exceed its height, so the value is capped at 100.
				if (percentVisible > 100)
					percentVisible = 100;

				if (percentVisible > 60) {
					TileItem tileItem = getTileItem(i);
					if (tileItem != null) {
						feedViewObject.getIndexList().add(tileItem);
					}
				}
			}
		}
	}

	/**
	 * Get TileItem at adapterPosition
	 *
	 * @param adapterPosition
	 * @return the tile shown at that position, or null
	 */
	private TileItem getTileItem(int adapterPosition) {

		// Looks the row's holder up by adapter position and maps it through tileItemMap; returns
		// null if the holder is not bound or its id has no entry.
		FeedHomeAdapter.TileCommonView tileView = (FeedHomeAdapter.TileCommonView) rvFeed
				.findViewHolderForAdapterPosition(adapterPosition);
		if (tileView == null) {
			return null;
		}

		String tileId = tileView.getTileId();
		TileItem tileItem = tileItemMap.get(tileId);
		if (tileItem == null) {
			return null;
		}
		return tileItem;
	}

	private void updateViewCountIfNeeded() {

		if (feedViewObject == null)
			return;

		long endTime = System.currentTimeMillis();

		long diffMillis = endTime - feedViewObject.getStartTime();
		// Integer division, so 2999 ms counts as 2 seconds and is discarded.
		long diffSeconds = diffMillis / 1000;

		// When the difference is greater than 3 seconds then only update view
		// count
		if (diffSeconds < 3) {
			// The timer is single-use: it is cleared whether or not views were counted, and only
			// the next idle or layout starts another.
			feedViewObject = null;
			return;
		}
		// Increase the view count
		this.feedHomeAdapter.updateViewCountFor(feedViewObject.getIndexList());
		feedViewObject = null;
	}

	/**
	 * This methods display the profile pic of currently loggedin user
	 */
	private void displayCurrentUserProfile() {
		// Without a loaded profile, the post box keeps its default picture.
		UserProfile currentUserProfile = ProfileDataManager.getInstance().getData(null);
		if (currentUserProfile == null)
			return;
		// The avatar is cached in memory and on disk, so later screens can reuse it.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)

				.cacheOnDisk(true).build();

		ImageLoader.getInstance().loadImage(
				CommonUtil.validateImageUrl(currentUserProfile.getPicURL()),
				options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						CircleImageView profilePic = ((CircleImageView) findViewById(R.id.ivProfilePost));
						profilePic.setImageBitmap(loadedImage);
					}
				});
	}
	/**
	 * Start the activity to create new post
	 */
	public void actionCreateTile() {
		// isUpdate 1 opens the editor for a new post; sharing passes 3 and editing passes 2.
		startActivity(new Intent(this, CreateTileActivity.class).putExtra(
				"isTribe", false).putExtra("isUpdate", 1));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemid = item.getItemId();
		switch (menuItemid) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// Returns true for every item, so no menu event reaches other handlers.
		return true;
	}

	@Override
	public void onTileSelected(TileItem tileItem,
			boolean isTileBelongsToCurrentUser) {
		Intent intent = new Intent(this, TileDetailsActivity.class);
		intent.putExtra("object", tileItem);
		// The followed-tribe map goes along as a Serializable, and the tile id is expected back
		// under the same key when the details screen returns a result.
		intent.putExtra("tribeList", (Serializable) tribeMapFollowedByUser);
		intent.putExtra("tileMayChangedId", tileItem.getHeader().getTileId());
		startActivityForResult(intent, CHILD_CHANGED);
		overridePendingTransition(R.anim.slide_out_up, R.anim.stay);
	}
	@Override
	public void onTileShare(TileItem tileItem) {
		// The share editor is opened for a result, and an analytics event records the tile id and
		// category.
		startActivityForResult(new Intent(this, CreateTileActivity.class)
				.putExtra("isTribe", false).putExtra("isUpdate", 3)
				.putExtra("object", tileItem), SHARE_REQUEST);

		AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder()
						.withEventType(ContentEventType.SHARE).withName("share_post")
						.withParam(AnalyticParamsConstant.ITEM_ID, tileItem.getHeader().getTileId())
						.withParam(FeedAnalyticEventConstant.POST_CATEGORY, tileItem.getHeader().getCategory())
				, FeedActivity.class);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; of the request codes, only CHILD_CHANGED is handled
		// below.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// in case if user update the tile from the details activity data will
		// be returned as not null

		if (requestCode == CHILD_CHANGED) {
			if (data == null) {
				return;
			}
			tileMayChangedId = data.getStringExtra("tileMayChangedId");

			// If the post details may have changed, refresh that item in the
			// feed list.
			if (tileMayChangedId != null) {
				int changedPosition = -1;
				// The scan keeps the last matching index; the row is redrawn from the list entry
				// already held, since the TileItem itself is not replaced here.
				for (int i = 0; i < tileItemList.size(); i++) {
					if (tileItemList.get(i).getHeader().getTileId()
							.equals(tileMayChangedId)) {
						changedPosition = i;
					}
				}
				if (changedPosition > -1) {
					feedHomeAdapter.notifyItemChanged(changedPosition);
				}
				tileMayChangedId = null;
			}
		}
	}

	@Override
	public void onUserActionTile(final TileItem tileItem,
								 final boolean isTileBelongsToCurrentUser) {
		moreButtonClickedTileItem = tileItem;
		showBottomSheetFragment(isTileBelongsToCurrentUser);
	}
	@Override
	public void onClick(View v) {
		// Each view id matches at most one of these independent checks.
		int id = v.getId();

		if (id == R.id.rlnewPost) {
			actionCreateTile();
		}
		if (id == R.id.btnAttach) {
			actionCreateTile();
		}

		if (id == R.id.chatFrame) {
			CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, this);
		}
		if (id == R.id.ivNotification) {
			CommunicationHandler.getInstance().navigate("NAV_NOTIFICATIONS", null, this);
		}
		if (id == R.id.tvTitle) {
			scrollToTopOfTheFeedList();
		}
	}

	private void getTopTiles() {
		// There is nothing to page until fetchFeedList has created a fetch service.
		if (feedFetchService == null)
			return;
		feedFetchService.fetchTiles(new FeedCallback() {
			@Override
			public void onFetchTileComplete(List<TileItem> tileItems) {
				// Refresh or cleanup may have nulled the service while the fetch was in flight, so
				// its result is dropped.
				if (feedFetchService == null) {
					return;
				}
				// The HashSet removes duplicates using TileItem's equals and hashCode, then
				// TileItemComparator sets the order.
				List<TileItem> fetchedTileList = removeDuplicateAndSortTiles(tileItems);
				if (!fetchedTileList.isEmpty()) {

					// If the current last tile is not newer than the first fetched one, the pages
					// overlap in time, so both lists are merged, deduplicated and re-sorted, and
					// both maps are rebuilt.
					if (!tileItemList.isEmpty() && tileItemList
							.get(tileItemList.size() - 1).getHeader().getCreatedAt() <=
							fetchedTileList.get(0).getHeader().getCreatedAt()) {
						List<TileItem> finalList = new ArrayList<>(tileItemList);
						finalList.addAll(fetchedTileList);
						finalList = removeDuplicateAndSortTiles(finalList);
						tileItemList.clear();
						tileItemList.addAll(finalList);
						tileIdPosMap = generateTileItemPositionMap(tileItemList);
						tileItemMap = generateTileItemMap(tileItemList);
						feedHomeAdapter.notifyDataSetChanged();
						mIsLoading = false;
					} else {
						// Otherwise, only tiles whose ids have no position yet are appended.
						// Example: 10 shown and 5 fetched, one a duplicate, inserts 4 rows
						// starting at index 10.
						int firstAdapterInsertPos = tileItemList.size();
						if ((null != fetchedTileList) && (fetchedTileList.size() > 0)) {
							for (TileItem tile : fetchedTileList) {
								if (tileIdPosMap.containsKey(tile.getHeader().getTileId())) {
									continue;
								}
								tileItemMap.put(tile.getHeader().getTileId(), tile);
								tileItemList.add(tile);
								tileIdPosMap.put(tile.getHeader().getTileId(), tileItemList.size() - 1);
							}
						}
						if ((null != fetchedTileList) && (fetchedTileList.size() > 0)) {
							mIsLoading = false;
							// Only the tiles actually appended were inserted
							feedHomeAdapter.notifyItemRangeInserted(firstAdapterInsertPos,
									tileItemList.size() - firstAdapterInsertPos);
						}
					}
				}

				hideShimmeringLayout();
				if (tileItemList.size() == 0) {
					showMessage(R.string.no_feed_availble);
				} else {
					tvMessage.setVisibility(View.GONE);
				}

				// Add listener to feeds which are not added earlier
				if (!isListenerAdded) {
					for (String feed : feedList) {
						addTileChangeListener(feed);
					}
					subscribeToFeedListChanges();
					isListenerAdded = true;
				}
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onFetchTileFail(String message) {
				// Shows tvMessage with whatever text it last held, and re-enables paging.
				tvMessage.setVisibility(View.VISIBLE);
				hideShimmeringLayout();
				mIsLoading = false;
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * Show message to the user
	 *
	 * @param resId
	 */
	private void showMessage(int resId) {
		tvMessage.setText(getResources().getString(resId));
		tvMessage.setVisibility(View.VISIBLE);
	}

	@NonNull
	private List<TileItem> removeDuplicateAndSortTiles(List<TileItem> tileItemList) {
		// Returns a new list sorted by TileItemComparator; the input list is not changed.
		Set<TileItem> uniqueSet = new HashSet<>(tileItemList);
		List<TileItem> uniqueList = new ArrayList<>(uniqueSet);
		Collections.sort(uniqueList, new TileItemComparator());
		return uniqueList;
	}

	/**
	 * Sum of the bytes sent and received by this app's UID, read from the cumulative TrafficStats
	 * counters.
	 */
	private long getTraffic() {
		long upload;
		long download;
		int uid = android.os.Process.myUid();
		upload = TrafficStats.getUidTxBytes(uid);
		download = TrafficStats.getUidRxBytes(uid);
		return upload + download;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Passes the current time with a count of 0 under FEED_UNREAD both on pause and on resume.
		updateFeedUnreadCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setNotificationCount();
		setUnseenMessages();
		updateFeedUnreadCount();
		// Broadcasts the DEVICE_SYNC_RELOAD_SERVER action each time the feed comes to the
		// foreground.
		sendBroadcast();
	}

	private void updateFeedUnreadCount() {
		Map<String, Object> map = new HashMap<>();
		map.put("TS", System.currentTimeMillis());
		map.put("COUNT", 0);
		CommunicationHandler.getInstance().fetchData("FEED_UNREAD", map);
	}

	private void sendBroadcast() {
		Intent broadcastIntent = new Intent("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER");
		BroadcastManager.sendBroadcast(broadcastIntent);
	}
	private void setUnseenMessages() {
		TextView unseenMessageView = (TextView) findViewById(R.id.tvBadgeChat);
		if (unseenMessageView == null)
			return;
		// The chat badge is always hidden here, and any running animation on it is stopped first.
		unseenMessageView.clearAnimation();
		unseenMessageView.setVisibility(View.GONE);
	}

	@Override
	public void selectedOptionListener(int selectedValue) {
		// The sheet is dismissed first. Option 3 opens the editor with isUpdate 2, option 4
		// deletes and option 5 bookmarks; any other value does nothing, and the selection is
		// cleared afterwards.
		attachmentOptionDialog.dismiss();

		if (moreButtonClickedTileItem != null) {
			// 3: edit, 4: delete, 5: bookmark
			if (3 == selectedValue) {

				startActivityForResult(
						new Intent(this, CreateTileActivity.class).putExtra(
								"isUpdate", 2).putExtra("object",
								moreButtonClickedTileItem), UPDATE_REQUEST);

			} else if (4 == selectedValue) {
				deleteTile(moreButtonClickedTileItem);

			} else if (5 == selectedValue) {
				BookmarkHandler.createBookmark(moreButtonClickedTileItem);
			}
		}
		moreButtonClickedTileItem = null;

	}

	private void deleteTile(TileItem tileItem) {
		// The deletion is handed to the feed action from FeedFactory with no callback.
		FeedFactory.getFeedAction().deleteTile(tileItem, null);
	}
	private void fetchFeedList() {
		// Resets the flag so the first page of the new list attaches the listeners again.
		isListenerAdded = false;
		Observable<FeedList> result = manageFeedListService.getFeedList();
		result.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<FeedList>() {
			@Override
			public void onSubscribe(Disposable disposable) {
				FeedActivity.this.disposable.add(disposable);
			}

			@Override
			public void onNext(FeedList feedListResult) {
				FeedActivity.this.feedList = feedListResult.getFeedList();
				// A null or empty list creates no fetch service, so no tiles are requested.
				if ((null == feedList) || (feedList.size() == 0)) {
					return;
				}
				// Each emission replaces the fetch service and requests the first page of the new
				// list.
				feedFetchService = FeedFetchService.getFeedFetchService(FeedActivity.this.feedList, 5);
				getTopTiles();
			}

			@Override
			public void onError(Throwable throwable) {
				// Errors are only logged; the shimmer and message views are left as they are.
				GALogger.info("[FEED LIST FETCH]", "ERROR: " + throwable.getMessage());
			}

			@Override
			public void onComplete() {
			}
		});
	}
	/**
	 * Subscribe for feed changes of the logged in user.
	 * Feeds that are ADDED get a tile listener, listeners of REMOVED feeds
	 * are dropped.
	 */
	private void subscribeToFeedListChanges() {
		String loggedUserId = AuthManager.getInstance().getCurrentLoggedInUser();

		Observable<FeedChangeStatus> feedChangeStatuObservable =
				manageFeedListService.subscribeToFeedList(loggedUserId);
		// The subscription is made on the io scheduler and its events are delivered on the main
		// thread, where the lists and views are changed.
		feedChangeStatuObservable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Observer<FeedChangeStatus>() {

							@Override
							public void onSubscribe(Disposable disposable) {
								FeedActivity.this.disposable.add(disposable);
								// Kept separately so refreshFeedActivity can remove this one
								// subscription from the composite.
								feedListChangesDisposable = disposable;
							}

							@Override
							public void onNext(FeedChangeStatus feedChangeStatus) {
								if (feedChangeStatus.getFeedChangeType().equals(FeedChangeStatus.FeedChangeType.ADDED)) {
									// A feed that is already listened to is ignored; a new id is
									// appended to feedList, passed to the fetch service, and gets
									// its own tile listener.
									if (!listenedFeeds.containsKey(feedChangeStatus.getFeedId())) {
										feedList.add(feedChangeStatus.getFeedId());
										initIfNullFeedFetchSvc();
										addTileChangeListener(feedChangeStatus.getFeedId());
									}

								} else if (feedChangeStatus.getFeedChangeType().equals(FeedChangeStatus.FeedChangeType.REMOVED)) {
									// Removing the handle from the composite also disposes it; the
									// fetch service then drops that feed's tiles.
									if (listenedFeeds.containsKey(feedChangeStatus.getFeedId())) {
										// Remove Listener
										disposable.remove(listenedFeeds.remove(feedChangeStatus.getFeedId()));
										// Remove TileItems from that FeeID
										feedFetchService.removeFeedFromList(feedChangeStatus.getFeedId());
									}
								}
							}

							@Override
							public void onError(Throwable error) {

							}

							@Override
							public void onComplete() {
							}
						}
				);
	}
	private void initIfNullFeedFetchSvc() {
		if (feedFetchService == null) {
			feedFetchService = FeedFetchService.getFeedFetchService(feedList, 5);
		}
		else {
			feedFetchService.updateFeedList(feedList);
		}
	}
	public void fetchTribesAndThenFetchFeed() {
		// A one-element array gives the anonymous observer a flag it can change, so fetchFeedList
		// runs once, after the first tribe batch or on completion if none came.
		final boolean onceFeedFetched[] = {false};

		String currentUserId = AuthManager.getInstance().getCurrentLoggedInUser();
		Observable<TribeList>  observable = tribeService.fetchTribes(currentUserId);
		observable.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<TribeList>() {
				@Override
				public void onSubscribe(Disposable disposable) {
					FeedActivity.this.disposable.add(disposable);
				}

				@Override
				public void onNext(TribeList tribeList) {
					// Fills the map the adapter was given, so followed tribes can be shown as
					// tiles render.
					for (Tribe tribe: tribeList.getFollowingOrJoined()) {
						tribeMapFollowedByUser
								.put(tribe.getId(), tribe);
					}
					if (!onceFeedFetched[0]) {
						fetchFeedList();
					}
					onceFeedFetched[0] = true;
				}

				@Override
				public void onError(Throwable throwable) {
					hideShimmeringLayout();
					showMessage(R.string.error_unknown);
				}

				@Override
				public void onComplete() {
					if (!onceFeedFetched[0]) {
						fetchFeedList();
					}
					onceFeedFetched[0] = true;
				}
			});

	}

	public void addTileChangeListener(final String feedId) {

		// A feed with a live subscription is skipped; a disposed handle is removed so the feed can
		// be subscribed again.
		Disposable disposable = listenedFeeds.get(feedId);
		if (disposable != null) {
			if (!disposable.isDisposed()) {
				return;
			} else {
				listenedFeeds.remove(feedId);
			}
		}

		// feedFetchService must be set before this call; it is the source of this feed's tile
		// changes.
		Observable<TileItem> tileItemObservable = feedFetchService.addTileChangeListener(feedId);
		tileItemObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<TileItem>() {
			@Override
			public void onSubscribe(Disposable disposable1) {
				FeedActivity.this.disposable.add(disposable1);
				// The handle is kept both in the composite, for disposal on cleanup, and in
				// listenedFeeds, for duplicate checks and per-feed removal.
				listenedFeeds.put(feedId, disposable1);
			}

			@Override
			public void onNext(TileItem tileItem) {
				if(stopped) {
					doServerLog("onnext");
				}
				hideShimmeringLayout();
				if ((null == tileItem) || (!tileItem.isValid())) {
					return;
				}
				String tileId = tileItem.getHeader().getTileId();
				// The map is updated before any filtering, so view counting always sees the latest
				// copy of a tile.
				tileItemMap.put(tileId, tileItem);
				// A deletion of a tile that was never shown needs no change to the list.
				if (isNewTile(tileId) && isDeletedTile(tileItem)) {
					return;
				}
				// The callback might have happened due to
				// partial updates to firebase data, so the cached
				// older state of tileItems may not contain the updated tile item.
				// So we need verify whether the older state of tileItems
				// contains the tilItem within the time range of the tileItemList,
				// otherwise the tileItem can be discarded or modified.
				if (isNewTile(tileId)) {
					if (tileItemList.size() > 0) {
						// A tile created before the current top tile is dropped. Example: top
						// createdAt 5000 and incoming 4000.
						if (tileItem.getHeader().getCreatedAt() < tileItemList.get(0).getHeader().getCreatedAt()) {
							// The timestamp of this tileItem belongs to the older expired
							// state of tile, so discard the tileItem;
							return;
						}
					}
					// //////////////////// ==== NEW TILE ==== ////////////////////////

					tileItemList.add(0, tileItem);
					tileIdPosMap = generateTileItemPositionMap(tileItemList);
					feedHomeAdapter.notifyItemRangeInserted(0, 1);
					// Another user's post while the list is scrolled down only shows the banner;
					// the user's own post, or any post when already at the top, scrolls to it.
					if (!isTheFeedCreatedByCurrentUser(tileItem.getHeader().getCreatedBy().getId())
							&& !areWeAtTheTopOfTheList()) {
						showNewFeedMessage();
					} else {
						scrollToTopOfTheFeedList();
					}
					tvMessage.setVisibility(View.GONE);
					return;
				}
				if (isDeletedTile(tileItem)) {
					// //////////////////// ==== DELETED TILE ==== //////////////////////
					int position = tileIdPosMap.get(tileId);
					tileIdPosMap.remove(tileId);
					tileItemList.remove(position);
					tileIdPosMap = generateTileItemPositionMap(tileItemList);
					feedHomeAdapter.notifyItemRemoved(position);
					tvMessage.setVisibility(View.GONE);
					return;
				}
				// //////////////////// ==== UPDATE TILE ==== ////////////////////////
				int pos = tileIdPosMap.get(tileId);
				tileItemList.set(pos, tileItem);
				feedHomeAdapter.notifyItemChanged(pos);
				tvMessage.setVisibility(View.GONE);
			}

			@Override
			public void onError(Throwable throwable) {
				hideShimmeringLayout();
			}

			@Override
			public void onComplete() {
				hideShimmeringLayout();
			}
		});
	}

	private boolean isTheFeedCreatedByCurrentUser(@NonNull String userId) {
		return (userId.equals(AuthManager.getInstance().getCurrentLoggedInUser()));
	}

	private boolean areWeAtTheTopOfTheList() {
		LinearLayoutManager layoutManager = (LinearLayoutManager)rvFeed.getLayoutManager();
		// True only when row 0 is at least partly visible.
		return (layoutManager.findFirstVisibleItemPosition() == 0);
	}

	private void doServerLog(String tag) {
	}

	@Override
	protected void handleDataRefresh() {

	}

	private boolean isDeletedTile(TileItem tileItem) {
		return tileItem.getHeader().isDeleted();
	}
	private boolean isNewTile(String tileId) {
		// A tile counts as new when tileIdPosMap has no position for its id.
		return !tileIdPosMap.containsKey(tileId);
	}

	private void redrawTiles() {
		if ((tileItemList == null) && (feedHomeAdapter == null))
			return;
		// Re-sorts with TileItemComparator and rebuilds the positions, then jumps to the top and
		// redraws every row.
		Collections.sort(tileItemList, new TileItemComparator());
		tileIdPosMap = generateTileItemPositionMap(tileItemList);
		scrollToTopOfTheFeedList();
		feedHomeAdapter.notifyDataSetChanged();
		lastRendered = System.currentTimeMillis();
	}

	private void showNewFeedMessage() {
		newFeedTv.setVisibility(View.VISIBLE);
	}
	private void hideNewFeedMessage() {
		newFeedTv.setVisibility(View.GONE);
	}

	private  Map<String, Integer> generateTileItemPositionMap(List<TileItem> tileItemList) {

		// Indexes follow list order. Example: ids [a, b, c] map to a=0, b=1, c=2; a repeated id
		// keeps its last index.
		Map<String, Integer> tileIdPosMap = new HashMap<>();
		int posCounter = 0;
		for (TileItem tileItem : tileItemList) {
			tileIdPosMap.put(tileItem.getHeader().getTileId(), posCounter++);
		}
		return  tileIdPosMap;
	}

	private Map<String, TileItem> generateTileItemMap(List<TileItem> tileItemList) {

		// A repeated id keeps the last TileItem with that id in list order.
		Map<String, TileItem> tileItemMap = new HashMap<>();
		for (TileItem tileItem : tileItemList) {
			tileItemMap.put(tileItem.getHeader().getTileId(), tileItem);
		}
		return  tileItemMap;
	}

	private void disposeObservables() {
		if (null != disposable) {
			// Disposing ends every subscription the composite holds; it cannot take new ones
			// afterwards, which is why onRestart creates a new one.
			disposable.dispose();
		}
		if (listenedFeeds != null) {
			listenedFeeds.clear();
		}
	}

	/**
	 * This method is used to refresh the tile listing
	 */
	@Override
	public void onRefresh() {
		// The pull spinner stops at once; the shimmer layout shown by the reload takes its place.
		refreshFeedActivity();
		swipeRefreshLayout.setRefreshing(false);
		AnalyticApi.publishEvent(AppAnalyticEventBuilder
						.builder().withEventType(UIEventType.SCROLL)
						.withName("manual_refresh")
				, FeedActivity.class);
	}

	private void refreshFeedActivity() {
		// Reloads only the feed list and tiles; authentication and the tribe map are kept.
		if (feedFetchService != null) {
			feedFetchService.removeFirebaseEventListeners();
		}
		tileItemList.clear();
		tileIdPosMap.clear();
		feedHomeAdapter.notifyDataSetChanged();
		feedList.clear();
		// The old feed-list and tile subscriptions are disposed. The first page of the new list
		// subscribes afresh.
		for (Disposable listened : listenedFeeds.values()) {
			// Removing each handle from the composite also disposes it, which stops that feed's
			// tile updates.
			disposable.remove(listened);
		}
		listenedFeeds.clear();
		if (feedListChangesDisposable != null) {
			disposable.remove(feedListChangesDisposable);
		}
		mTotalItemCount = 0;
		mIsLoading = false;
		isListenerAdded = false;
		// Nulling the service makes callbacks still in flight from the old load return early.
		feedFetchService = null;
		showShimmeringLayout();
		fetchFeedList();
		lastRendered = System.currentTimeMillis();
	}
	private DeviceDetails getDeviceDetails() {
		// The BLE device manager is asked first; otherwise the factory's device manager is used;
		// the result is null when neither is available.
		BLEDeviceManager bleDeviceManager = CommonUtils.getBLEDeviceManager();
		DeviceDetails deviceDetails = null;
		if (bleDeviceManager != null) {
			deviceDetails = bleDeviceManager.getDeviceDetails();
		} else {
			DeviceManagerFactory deviceManagerFactory = CommonUtils.getDeviceManagerFactory();
			if (deviceManagerFactory != null && deviceManagerFactory.getDeviceManager() != null) {
				deviceDetails = deviceManagerFactory.getDeviceManager().getDevice();
			}
		}
		return deviceDetails;
	}

	private void checkIfCurrentDeviceIsBLEAndAskNecessaryPermissionIfRequired() {
		DeviceDetails deviceDetails = getDeviceDetails();
		// Runtime permissions are requested only when the current device is a BLE device.
		if (deviceDetails != null && deviceDetails.isBLE()) {
			checkAndAskForRunTimePermissions();
		}
	}

	private void checkAndAskForRunTimePermissions() {
		// From Android M on, every permission in the BLE list that is not granted is requested in
		// one call with code 1024; if all are granted, nothing is requested.
		if(AndroidUtils.isAndroidMOrLater()){
			List<String> permissionsRequired = new ArrayList<>();
			for (String requiredPermission: Constants.REQUIRED_PERMISSIONS_FOR_BLE_DEVICE) {
				checkAndAddMissingPermissions(permissionsRequired, requiredPermission);
			}
			if (!permissionsRequired.isEmpty()) {
				requestPermissions(permissionsRequired.toArray(new String[permissionsRequired.size()]), PERMISSION_REQUEST_CODE);
			}
		}
	}

	private void checkAndAddMissingPermissions(@NonNull List<String> permissions, String permission) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(permission);
		}
	}

	/**
	 * Runs after the cleanup delay. The flag lets cancelCleanup neutralise it, and run() holds the
	 * activity's lock so it cannot overlap with onRestart's cancellation.
	 */
	private class ResourceCleanupTask implements Runnable {
		private boolean enabled = true;
		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public void run() {
			synchronized (FeedActivity.this) {
				if (enabled) {
					closeData();
				}
			}
		}
	}
	/**
	 * Applies one tile change with the same new, deleted and updated cases as the feed listener,
	 * but records the tile in tileItemMap only after a deletion of an unseen tile has been ruled
	 * out.
	 */
	private void onTileItemAvailable(TileItem tileItem) {
		if ((null == tileItem) || (!tileItem.isValid())) {
			return;
		}
		String tileId = tileItem.getHeader().getTileId();
		if (isNewTile(tileId) && isDeletedTile(tileItem)) {
			return;
		}
		// The callback might have happened due to
		// partial updates to firebase data, so the cached
		// older state of tileItems may not contain the updated tile item.
		// So we need verify whether the older state of tileItems
		// contains the tilItem within the time range of the tileItemList,
		// otherwise the tileItem can be discarded or modified.
		tileItemMap.put(tileId, tileItem);
		if (isNewTile(tileId)) {
			if (tileItemList.size() > 0) {
				if (tileItem.getHeader().getCreatedAt() < tileItemList.get(0).getHeader().getCreatedAt()) {
					// The timestamp of this tileItem belongs to the older expired
					// state of tile, so discard the tileItem;
					return;
				}
			}
			// //////////////////// ==== NEW TILE ==== ////////////////////////
			tileItemList.add(0, tileItem);
			tileIdPosMap = generateTileItemPositionMap(tileItemList);
			feedHomeAdapter.notifyItemRangeInserted(0, 1);
			if (!isTheFeedCreatedByCurrentUser(tileItem.getHeader().getCreatedBy().getId())
					&& !areWeAtTheTopOfTheList()) {
					showNewFeedMessage();
			} else {
				scrollToTopOfTheFeedList();
			}
			tvMessage.setVisibility(View.GONE);
			return;
		}
		if (isDeletedTile(tileItem)) {
			// //////////////////// ==== DELETED TILE ==== //////////////////////
			int position = tileIdPosMap.get(tileId);
			tileIdPosMap.remove(tileId);
			tileItemList.remove(position);
			tileIdPosMap = generateTileItemPositionMap(tileItemList);
			feedHomeAdapter.notifyItemRemoved(position);
			tvMessage.setVisibility(View.GONE);
			return;
		}
		// //////////////////// ==== UPDATE TILE ==== ////////////////////////
		int pos = tileIdPosMap.get(tileId);
		tileItemList.set(pos, tileItem);
		feedHomeAdapter.notifyItemChanged(pos);
		tvMessage.setVisibility(View.GONE);
	}
}
