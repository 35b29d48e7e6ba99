/*
 * Shows one tribe's page: its header details, cover image, membership action, member strip and a
 * paged, live-updating list of its posts. The tribe arrives as a serialized intent extra and is
 * read once in initializeView. Data loads in a fixed order: the user's followed tribes are fetched
 * first, then the post adapter is built, then the first page of tiles is requested. A separate
 * listener on the tribe's feed inserts, replaces or removes tiles as changes arrive. tileItemList,
 * tileIdPosMap and tileItemMap are shared by the paging fetch and the listener, and both keep them
 * in step so that each id maps to its current list index.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.bookmark.BookmarkHandler;
import in.mpower.getactive.mapp.android.feed.firebase.service.ManageFeedListService;
import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedViewObject;
import in.mpower.getactive.mapp.android.feed.ui.TileDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.TribeFetchServiceV2;
import in.mpower.getactive.mapp.android.feed.ui.adapters.FeedHomeAdapter;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetOptionForEditDelete;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetSelectedListener;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.TribeAdminBottomSheet;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.TribeAdminBottomSheetListener;
import in.mpower.getactive.mapp.android.feed.ui.interfaces.TileListenerCallback;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeList;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.AddTribeMemberActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeMembersActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeRequestActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeMembersAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeMembersCallback;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.UserTribeActionCallback;
import in.mpower.getactive.mapp.android.feed.utils.Constants;
import in.mpower.getactive.mapp.android.feed.views.AspectRatioImageView;
import in.mpower.getactive.mapp.android.feed.views.ExpandableTextView;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own click handler and as the callback target for the post adapter, the members
 * adapter and both bottom sheets, so tile, member and menu events all return to methods of this
 * class.
 */
public class TribeDetailsActivity extends AppCompatActivity implements View.OnClickListener, TribeMembersCallback, TileListenerCallback, BottomSheetSelectedListener, TribeAdminBottomSheetListener {


    private final String TAG = TribeDetailsActivity.class.getSimpleName();
    /**
     * The same key is used to read the tribe in initializeView and to pass it to the member
     * screens. The membership-change callback also writes the updated tribe back under this key.
     */
    public static final String TRIBE_OBJECT = "object";
    List<String> feedList;
    List<TileItem> tileItemList;
    Tribe tribeItem;
    private ManageFeedListService manageFeedListService;


    FeedHomeAdapter feedHomeAdapter;
    private FeedViewObject feedViewObject;

    private Map<String, Tribe> tribeMapFollowedByUser;
    private BottomSheetOptionForEditDelete attachmentOptionDialog;

    AspectRatioImageView ivTribeImage;
    RecyclerView rvTribePost;


    private TribeFetchServiceV2 tribeFetchServiceV2;
    private int deleteTileItemPosition = -1;
    private int tileMayChangedPositon = -1;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar progress_indicator;
    private String tileId = null;
    private CompositeDisposable tribeFetchDisposable = null;
    private CompositeDisposable tileUpdateDisposable = null;
    private int mTotalItemCount = 0;
    private boolean mIsLoading = false;
    private int mLastVisibleItemPosition;
    private TileItem moreButtonClickedTileItem = null;
    private RecyclerView rvMembers;
    private TextView tvMemberStatus;
    private TribeMembersAdapter tribeMembersAdapter;
    private List<User> membersList;
    private TribeService tribeService;
    /**
     * Maps each tile id to that tile's index in tileItemList. Any insert at the head or removal
     * shifts later indexes, so those paths rebuild the whole map. isNewTile treats any id missing
     * from it as unseen.
     */
    private Map<String, Integer> tileIdPosMap = new HashMap<>();
    private ProgressDialog progressDialog;
    private TribeAdminBottomSheet tribeAdminBottomSheet;
    private boolean isListenerAdded = false;
    /**
     * Holds the latest TileItem received for each id, including ones flagged deleted. getTileItem
     * looks tiles up here by id for view counting.
     */
    private Map<String, TileItem> tileItemMap = new HashMap<>();
    /**
     * Page size requested from fetchTilesForTribe on each paging call.
     */
    private int numberOfTiles = 10;
    /**
     * Paging cursor passed to fetchTilesForTribe. It starts at Long.MAX_VALUE, so the first
     * request has no upper limit, and each fetched tile lowers it with Math.min to the smallest
     * relscore seen.
     */
    private Long oldestTimeStamp = Long.MAX_VALUE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tribeFetchServiceV2 = new TribeFetchServiceV2();
        // Both disposable sets must exist before initializeView, because the subscriptions it
        // starts add their disposables to them in onSubscribe.
        tileUpdateDisposable = new CompositeDisposable();
        tribeFetchDisposable = new CompositeDisposable();
        setContentView(R.layout.tribe_details_activity);
        initializeView();

    }

    /**
     * Initialize the views and variables
     */
    private void initializeView() {
        tribeService = new TribeService();
        tribeMapFollowedByUser = new HashMap<>();
        membersList = new ArrayList<>();

        // Everything below dereferences tribeItem, so the activity expects this extra to be
        // present.
        tribeItem = (Tribe) getIntent().getSerializableExtra(TRIBE_OBJECT);

        progress_indicator = findViewById(R.id.progress_indicator);
        tvMemberStatus = findViewById(R.id.tvMemberStatus);
        rvTribePost = findViewById(R.id.rvTribePost);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        rvTribePost.setLayoutManager(mLayoutManager);
        rvTribePost.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {// we are checking if the recycler view is empty
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, so the view timer restarts each pass until the
                // adapter exists and has at least one item. Only then does the listener remove
                // itself.
                startTimerForViewCount();
                if (feedHomeAdapter == null) {
                    return;
                }
                if (feedHomeAdapter.getItemCount() == 0) {
                    return;
                }
                rvTribePost.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        ivTribeImage = findViewById(R.id.ivTribe);
        findViewById(R.id.ibBack).setOnClickListener(this);
        // The admin settings entry stays in its layout-defined state unless the tribe reports the
        // user as admin.
        if (tribeItem.isAdmin()) {
            findViewById(R.id.admin_settings).setVisibility(View.VISIBLE);
            findViewById(R.id.admin_settings).setOnClickListener(this);
        }

        ((TextView) findViewById(R.id.tvTribeName)).setText(tribeItem.getName());


        ((TextView) findViewById(R.id.tvTribeDesName)).setText(getResources().getString(R.string.about) + " " + tribeItem.getName());
        ((ExpandableTextView) findViewById(R.id.tvTribeDescription)).setText(tribeItem.getLongDesc());

        if (tribeItem.getCreatedBy() != null) {
            ((TextView) findViewById(R.id.tvCreatedBy)).setText(tribeItem.getCreatedBy().getName());
        }

        findViewById(R.id.rlnewPost).setOnClickListener(this);
        findViewById(R.id.tvViewAll).setOnClickListener(this);

        // Only joined members see the new-post row. Any other membership status hides it.
        if (tribeItem.getMembershipStatus().equals(Tribe.MembershipStatus.JOINED)) {
            findViewById(R.id.rlnewPost).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rlnewPost).setVisibility(View.GONE);
        }

        feedList = new ArrayList<>();
        tileItemList = new ArrayList<>();
        // The list holds only this tribe's feed id.
        feedList.add(tribeItem.getFeedId());

        // The scroll listener is attached before any data loads, so paging works once the adapter
        // fills.
        setUpScrollToFetchNestedScroll();
        findViewById(R.id.rlMembers).setOnClickListener(this);

        initData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Requests the user's tribes and keeps those followed or joined in tribeMapFollowedByUser,
     * keyed by tribe id. The adapter needs this map to render tiles. Later ids overwrite earlier
     * ones if a tribe repeats.
     */
    public void fetchTribes() {

        String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        tribeService.fetchTribes(userId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TribeList>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        tribeFetchDisposable.add(d);
                    }

                    @Override
                    public void onNext(TribeList tribeList) {
                        for (Tribe tm : tribeList.getFollowingOrJoined()) {
                            tribeMapFollowedByUser.put(tm.getId(), tm);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.error("fetchTribes", e.getMessage());
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        // The adapter is built only after the followed-tribe map is filled, and
                        // tiles are fetched after that. If fetchTribes fails, onError runs this
                        // with the map as it stands.
                        feedHomeAdapter = new FeedHomeAdapter(TribeDetailsActivity.this, tileItemList, tribeMapFollowedByUser, TribeDetailsActivity.this, false);
                        rvTribePost.setAdapter(feedHomeAdapter);
                        fetchFeedListV2();

                    }
                });
    }

    /**
     * fetchTribes finishes asynchronously, and its completion builds the adapter and starts
     * fetchFeedListV2. The steps after it run at once, so the tile listener may deliver tiles
     * before the adapter exists. Those tiles still enter tileItemList, which the adapter later
     * wraps.
     */
    private void initData() {
        fetchTribes();
        getMembersStatus();
        manageFeedListService = new ManageFeedListService();
        displayCoverImage();
        displayProfile();
        fetchTribeMembers();
        this.addTileChangeListenerV2(tribeItem.getFeedId());
    }

    /**
     * display tribe Members
     */
    private void fetchTribeMembers() {

        // Members are copied from the tribe into the list the horizontal adapter shows.
        membersList.addAll(tribeItem.getMembers());
        int membersCount = tribeItem.getMemberCount();
        // Visibility depends on getMemberCount, not on the size of the copied list. A count of
        // zero hides the whole section and skips adapter setup.
        if (membersCount == 0) {
            ((RelativeLayout) findViewById(R.id.rlMembers)).setVisibility(View.GONE);
            return;
        }

        ((RelativeLayout) findViewById(R.id.rlMembers)).setVisibility(View.VISIBLE);
        rvMembers = findViewById(R.id.rvMembers);
        rvMembers.setOnClickListener(this);
        rvMembers.setHasFixedSize(true);
        rvMembers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tribeMembersAdapter = new TribeMembersAdapter(this, membersList, this);
        rvMembers.setAdapter(tribeMembersAdapter);

        // Chooses the label by count, for example 1 gives "1 member" and 3 gives "3 members".
        if (membersCount == 1) {
            ((TextView) findViewById(R.id.tvMembers)).setText(membersCount + " member");
        } else {
            ((TextView) findViewById(R.id.tvMembers)).setText(membersCount + " members");
        }
    }

    /**
     * display cover image of Tribe
     */
    private void displayCoverImage() {

        // A null or empty URL skips image loading and leaves a translucent white background in
        // place of the cover.
        if (tribeItem.getImageUrl() != null && !tribeItem.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(tribeItem.getImageUrl(), ivTribeImage);
        } else {
            ivTribeImage.setBackgroundColor(getResources().getColor(R.color.white30));
        }
    }

    /**
     * getting membership status of corresponding tribe
     */
    private void getMembersStatus() {

        // Maps the computed membership status to the button label. A status not listed here leaves
        // the text as the layout set it.
        MembersStatus status = MembershipStatusAction.getMemberShipFollowingStatus(tribeItem);

        if (status.equals(MembersStatus.JOIN)) {
            tvMemberStatus.setText(getResources().getString(R.string.join));
        } else if (status.equals(MembersStatus.LEAVE)) {
            tvMemberStatus.setText(getResources().getString(R.string.leave));
        } else if (status.equals(MembersStatus.INVITED)) {
            tvMemberStatus.setText(getResources().getString(R.string.invited));
        } else if (status.equals(MembersStatus.FOLLOW)) {
            tvMemberStatus.setText(getResources().getString(R.string.follow));
        } else if (status.equals(MembersStatus.JOIN_FOLLOW)) {
            tvMemberStatus.setText(getResources().getString(R.string.join_follow));
        } else if (status.equals(MembersStatus.JOIN_UNFOLLOW)) {
            tvMemberStatus.setText(getResources().getString(R.string.following));
        } else if (status.equals(MembersStatus.UNFOLLOW)) {
            tvMemberStatus.setText(getResources().getString(R.string.unfollow));
        } else if (status.equals(MembersStatus.REQUESTED)) {
            tvMemberStatus.setText(getResources().getString(R.string.requested));
        }

        final TribeDetailsActivity activity = this;

        // Tapping the status button asks for confirmation of the action for the current status. On
        // success, the updated tribe replaces the intent extra that initializeView reads, and the
        // activity is passed to reloadActivity.
        tvMemberStatus.setOnClickListener(v -> UserConfirmation.displayAlert(activity, status, tribeItem.getId(), false, "", new UserTribeActionCallback() {
            @Override
            public void onUserTribeActionComplete(Tribe tribe) {

                getIntent().putExtra(TRIBE_OBJECT, tribe);
                AndroidUtils.reloadActivity(activity);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Updates and shares redraw every row, while a tile
        // detail result redraws only the tile it names.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.UPDATE_REQUEST) {
                feedHomeAdapter.notifyDataSetChanged();
            } else if (requestCode == Constants.SHARE_REQUEST) {
                feedHomeAdapter.notifyDataSetChanged();
            } else if (requestCode == Constants.CHILD_CHANGED) {
                if (data == null) {
                    return;
                }
                tileId = data.getStringExtra("tileMayChangedId");
                if (tileId != null) {
                    int pos = -1;
                    // Scans the whole list without breaking, so if an id appeared twice the last
                    // index would be used. An id that is not found leaves pos at -1 and nothing is
                    // redrawn.
                    for (int i = 0; i < tileItemList.size(); i++) {
                        if (tileItemList.get(i).getHeader().getTileId().equals(tileId)) {
                            pos = i;
                        }
                    }
                    if (pos > -1) {
                        feedHomeAdapter.notifyItemChanged(pos);
                    }
                    // The field is used only for the span of this lookup and is cleared afterward.
                    tileId = null;
                }

            }
        }
    }

    /**
     * Listen to Tile changes(add, update,delete) for the current Feed
     */
    public void addTileChangeListenerV2(String feedId) {

        // Replaces the disposable set created in onCreate, so onDestroy disposes this one.
        tileUpdateDisposable = new CompositeDisposable();

        // Emissions are delivered on the main thread, so list and adapter changes below happen on
        // the UI thread.
        tribeFetchServiceV2.addListener(feedId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<TileItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        tileUpdateDisposable.add(d);
                    }

                    @Override
                    public void onNext(TileItem receivedTileItem) {

                        String tileId = receivedTileItem.getHeader().getTileId();
                        // Every received tile is recorded by id before branching, even one flagged
                        // deleted.
                        tileItemMap.put(tileId, receivedTileItem);
                        // A tile id that is not in the position map and not flagged deleted is
                        // treated as new and put at the head. Every existing index shifts by one,
                        // so the map is rebuilt.
                        if (isNewTile(tileId) && !isDeletedTile(receivedTileItem)) {
                            tileItemList.add(0, receivedTileItem);
                            tileIdPosMap = repopulateIdPosMap(tileItemList);
                            if (feedHomeAdapter != null) {
                                feedHomeAdapter.notifyItemRangeInserted(0, 1);
                            }
                            // When the current user created the new tile, the list scrolls to the
                            // top to show it. For tiles from other users, all rows are redrawn and
                            // the scroll position stays.
                            if (receivedTileItem.getHeader().getCreatedBy().getId().equals(AuthManager.getInstance().getCurrentLoggedInUser())) {
                                rvTribePost.scrollToPosition(0);
                            } else if (feedHomeAdapter != null) {
                                feedHomeAdapter.notifyDataSetChanged();
                            }
                        } else if (isDeletedTile(receivedTileItem) && tileIdPosMap.containsKey(tileId)) {
                            int index_ = tileIdPosMap.get(tileId);
                            // The removal uses the index from the map, so the map must still match
                            // the list at this point. The map is rebuilt right after, because
                            // later tiles move up by one.
                            tileItemList.remove(index_);
                            tileIdPosMap.remove(tileId);
                            tileIdPosMap = repopulateIdPosMap(tileItemList);
                            if (feedHomeAdapter != null) {
                                feedHomeAdapter.notifyItemRemoved(index_);
                                feedHomeAdapter.notifyItemRangeChanged(index_, tileItemList.size() - index_);
                            }
                        } else if (tileIdPosMap.containsKey(tileId)) {
                            // an already listed tile was updated
                            int index_ = tileIdPosMap.get(tileId);
                            // An update replaces the item at the same index, so the position map
                            // stays valid and only that row is redrawn.
                            tileItemList.set(index_, receivedTileItem);
                            if (feedHomeAdapter != null) {
                                feedHomeAdapter.notifyItemChanged(index_);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.error("addTileChangeListenerV2", e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds a fresh id-to-index map from the list's current order. For example, ids [c, a, b]
     * give c to 0, a to 1 and b to 2. If an id repeats, its last index is kept.
     */
    private Map<String, Integer> repopulateIdPosMap(List<TileItem> tileItemList) {
        Map<String, Integer> idPosMap = new HashMap<>();
        int index = 0;
        for (TileItem item : tileItemList) {
            idPosMap.put(item.getHeader().getTileId(), index);
            index++;
        }
        return idPosMap;
    }

    /**
     * Check if a tile is deleted or not.
     *
     * @param tileItem
     * @return true if the is deleted, false otherwise
     */
    private boolean isDeletedTile(TileItem tileItem) {
        return tileItem.getHeader().isDeleted();
    }

    /**
     * Check if a tileId is present of not in the local data structure or not
     *
     * @param tileId
     * @return true if the tileId is not yet known
     */
    private boolean isNewTile(String tileId) {
        return !tileIdPosMap.containsKey(tileId);
    }

    /**
     * Fetch all Tiles for the current Feed
     */
    public void fetchFeedListV2() {

        // The spinner is shown first and is hidden here when posts may not be shown, or by
        // getTopTilesV2 when its request ends.
        progress_indicator.setVisibility(View.VISIBLE);

        // Whether posts may be shown depends on the tribe's membership state. When they may not,
        // no tile request is made and the list stays empty.
        final boolean displayTiles = MembershipStatusAction.showPosts(tribeItem);
        if (displayTiles) {
            getTopTilesV2();
        } else {
            progress_indicator.setVisibility(View.GONE);
        }
    }

    /**
     * Set up scroll listener to handle case when we need to fetch more data after scolling to bottom of the screen
     */
    private void setUpScrollToFetchNestedScroll() {
        rvTribePost.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger a page load. An upward scroll just hides the
                // spinner.
                if (dy > 0) {
                    if (mLayoutManager != null) {
                        int visibleItemCount = mLayoutManager.getChildCount();
                        int mTotalItemCount = mLayoutManager.getItemCount();
                        // The bottom is reached when visible children plus the first visible index
                        // cover the total. For example, 4 visible from index 6 of 10 gives 10 >=
                        // 10, which triggers a fetch.
                        if (visibleItemCount + mLayoutManager.findFirstVisibleItemPosition() >= mTotalItemCount) {

                            // mIsLoading stops overlapping page requests. While one is in flight,
                            // further scrolls only re-show the spinner. getTopTilesV2 clears the
                            // flag on both success and error.
                            if (mIsLoading) {
                                progress_indicator.setVisibility(View.VISIBLE);
                            } else {
                                mIsLoading = true;
                                progress_indicator.setVisibility(View.VISIBLE);
                                getTopTilesV2();
                            }
                        }
                    }
                }
                if (dy < 0) {
                    progress_indicator.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Starts the view timer and collects the tiles that are more than 60% visible
     */
    private void startTimerForViewCount() {
        // Each call starts a new record with the current time, so any tiles collected before are
        // dropped.
        feedViewObject = new FeedViewObject();
        feedViewObject.setStartTime(System.currentTimeMillis());
        if (rvTribePost == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) rvTribePost.getLayoutManager();

        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // Both positions are negative when no rows are laid out, which leaves the new record with
        // no tiles.
        if (firstVisibleItemPosition < 0 && lastVisibleItemPosition < 0) {
            return;
        }


        Rect listRect = new Rect();
        rvTribePost.getGlobalVisibleRect(listRect);


        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            int show_percentage_layout;
            Rect imageRect = new Rect();

            layoutManager.findViewByPosition(i).getGlobalVisibleRect(imageRect);


            // For a row cut off at the bottom, the visible part runs from its top to the list's
            // bottom edge. For example, a list bottom of 1000, a row top of 800 and a height of
            // 300 give 200 * 100 / 300 = 66.
            if (imageRect.bottom >= listRect.bottom) {
                int x = listRect.bottom - imageRect.top;
                int view_height = layoutManager.findViewByPosition(i).getHeight();

                show_percentage_layout = (x * 100) / view_height;
            } else {
                // For other rows, the share is taken from the list's top edge to the row's bottom.
                // For example, a row bottom of 300, a list top of 100 and a height of 400 give 50.
                int y = imageRect.bottom - listRect.top;

                int view_height = layoutManager.findViewByPosition(i).getHeight();
                show_percentage_layout = (y * 100) / view_height;
            }


            // A fully visible row can give more than 100, for example a bottom of 500, a list top
            // of 100 and a height of 200 give 200, so the value is capped.
            if (show_percentage_layout > 100) {
                show_percentage_layout = 100;
            }
            // Only rows more than 60% visible are counted, so 66 qualifies and 50 does not.
            if(show_percentage_layout > 60){
                TileItem currentTileItem = getTileItem(i);
                if(currentTileItem != null){
                    feedViewObject.getIndexList().add(currentTileItem);
                }
            }
        }

    }

    /**
     * Returns the tileItem object at the current adapter position
     * @param pos
     * @return TileItem
     */
    private TileItem getTileItem(int pos){

        // The tile is found through the view holder's tile id, not through its list index, so it
        // stays correct if the list shifted after layout. A position with no bound holder gives
        // null.
        FeedHomeAdapter.TileCommonView tileView = (FeedHomeAdapter.TileCommonView) rvTribePost.findViewHolderForAdapterPosition(pos);
        if(tileView== null){
            return null;
        }
        String tileIdOnPos = tileView.getTileId();
        TileItem tileItem = tileItemMap.get(tileIdOnPos);
        if( tileItem == null){
            return null;
        }
        return tileItem;
    }


    /**
     * Record the view count for all the posts of a feed viewed for an interval
     */
    private void updateViewCountIfNeeded() {
        // Without a running record there is nothing to report.
        if (feedViewObject == null) {
            return;
        }
        long diff = System.currentTimeMillis() - feedViewObject.getStartTime();

        // Viewing periods under 3000 ms are discarded without reporting. Longer ones pass the
        // collected tiles to the adapter. Either way the record is cleared, so each period is
        // reported at most once.
        if (diff < 3000) {
            feedViewObject = null;
            return;
        }
        feedHomeAdapter.updateViewCountFor(feedViewObject.getIndexList());
        feedViewObject = null;
    }

    /**
     * Sort tiles in descending by CreatedAt. Uses Java 7 specific syntax to compare numbers
     *
     * @return the sorted list
     */
    private List<TileItem> sortDescendingByCreatedAt(List<TileItem> tileItemList) {

        // Sorts in place and returns the same list. The comparator negates an ascending
        // comparison, so for createdAt values 5 and 9 it returns 1 and puts 9 first, giving newest
        // first.
        Collections.sort(tileItemList, new Comparator<TileItem>() {
            @Override
            public int compare(TileItem tileItem1, TileItem tileItem2) {
                final long LEFT = tileItem1.getHeader().getCreatedAt();
                final long RIGHT = tileItem2.getHeader().getCreatedAt();
                return -(LEFT < RIGHT ? -1 : (LEFT == RIGHT ? 0 : 1));
            }
        });
        return tileItemList;
    }


    /**
     * Fetches the next page of tiles for a particular Tribe
     */
    private void getTopTilesV2() {

        // Requests up to numberOfTiles tiles for the feed, bounded by the oldestTimeStamp cursor.
        // Its disposable joins tribeFetchDisposable, so onDestroy cancels it.
        tribeFetchServiceV2.fetchTilesForTribe(tribeItem.getFeedId(), oldestTimeStamp, numberOfTiles)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<TileItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        tribeFetchDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(List<TileItem> intTileItemList) {

                        // An empty page changes nothing except clearing the loading state below.
                        if (!intTileItemList.isEmpty()) {

                            rvTribePost.setVisibility(View.VISIBLE);

                            // Records where this page begins, so only the appended range is
                            // announced to the adapter.
                            int startPos = tileItemList.size();

                            intTileItemList = sortDescendingByCreatedAt(intTileItemList);
                            for (TileItem tile : intTileItemList) {

                                String id = tile.getHeader().getTileId();
                                // Ids already listed, whether from an earlier page or from the
                                // live listener, are skipped. The count passed to
                                // notifyItemRangeInserted therefore counts only new tiles and may
                                // be zero.
                                if (tileIdPosMap.containsKey(id)) {
                                    continue;
                                }

                                tileItemMap.put(tile.getHeader().getTileId(), tile);
                                tileItemList.add(tile);
                                // Tiles are appended at the end, so the new index is size - 1 and
                                // existing map entries stay valid.
                                tileIdPosMap.put(id, tileItemList.size() - 1);
                                oldestTimeStamp = Math.min(oldestTimeStamp, tile.getHeader().getRelscore());
                            }

                            // When no adapter exists yet, one is built over the same shared list
                            // and followed-tribe map.
                            if (feedHomeAdapter == null) {
                                feedHomeAdapter = new FeedHomeAdapter(TribeDetailsActivity.this, tileItemList, tribeMapFollowedByUser, TribeDetailsActivity.this, false);
                            }

                            feedHomeAdapter.notifyItemRangeInserted(startPos, tileItemList.size() - startPos);
                        }
                        progress_indicator.setVisibility(View.GONE);
                        // The loading flag is cleared only after the list has been updated, so the
                        // scroll listener cannot start the next page early.
                        mIsLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.debug(TAG, e.getMessage());
                        mIsLoading = false;
                        progress_indicator.setVisibility(View.GONE);
                    }
                })
        ;
    }



    /**
     * displays logged in user profile image
     */
    private void displayProfile() {

        // With no cached profile, the new-post avatar keeps its layout default.
        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        if (profile == null) {
            return;
        }

        // The image loads asynchronously, and the bitmap is set on the avatar view only when
        // loading completes.
        ImageLoader.getInstance().loadImage(profile.getPicURL(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView ivProfileImage = findViewById(R.id.ivProfilePost);
                ivProfileImage.setImageBitmap(loadedImage);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The ids are checked in separate ifs, and each names a different view, so only one branch
        // runs per click.
        int id = view.getId();
        if (id == R.id.ibBack) {
            // Returns REFRESH_FRAGMENT as the result code before closing this screen.
            setResult(Constants.REFRESH_FRAGMENT);
            finish();
        }
        if (id == R.id.rvMembers) {
            openMembersList();
        }
        if(id == R.id.rlMembers) {
            openMembersList();
        }
        if(id == R.id.admin_settings) {
             showAdminBottomSheetFragment();
        }
        if (id == R.id.rlnewPost) {

            Intent intent = new Intent(this, CreateTileActivity.class);
            intent.putExtra("tribeName", tribeItem.getName());
            intent.putExtra("isTribe", true);
            intent.putExtra("tribeId", tribeItem.getId());
            intent.putExtra("feedId", tribeItem.getFeedId());
            // The post is created for this tribe's feed. An UPDATE_REQUEST result redraws the list
            // in onActivityResult.
            startActivityForResult(intent, Constants.UPDATE_REQUEST);

        }
    }

    /**
     * Opening Tribes Members List
     */
    private void openMembersList() {
        Intent intent = new Intent(this, AllTribeMembersActivity.class);
        intent.putExtra(TRIBE_OBJECT, tribeItem);
        startActivity(intent);
    }

    /**
     * opening Tribe Members Activity
     */
    private void openMemberActivity() {
        Intent intent = new Intent(this, TribeMembersActivity.class);
        intent.putExtra(TRIBE_OBJECT, tribeItem);
        startActivity(intent);
    }

    /**
     * Opening tribe requested Activity
     */
    private void openMemberRequestsActivity() {
        Intent intent = new Intent(this, TribeRequestActivity.class);
        intent.putExtra(TRIBE_OBJECT, tribeItem);
        startActivity(intent);
    }

    /**
     * opening add Tribe Member Activity
     */
    private  void openAddMemberRequestsActivity(){
        Intent intent = new Intent(this, AddTribeMemberActivity.class);
        intent.putExtra(TRIBE_OBJECT, tribeItem);
        startActivity(intent);
    }



    @Override
    public void onTileSelected(TileItem tileItem, boolean isBookmarkTile) {
        Intent intent = new Intent(this, TileDetailsActivity.class);
        intent.putExtra("object", tileItem);
        // The followed-tribe map is passed as a Serializable extra along with the tile and its id.
        // The CHILD_CHANGED result lets onActivityResult redraw that tile.
        intent.putExtra("tribeList", (Serializable) tribeMapFollowedByUser);
        intent.putExtra("tileId", tileItem.getHeader().getTileId());
        startActivityForResult(intent, Constants.CHILD_CHANGED);
    }

    @Override
    public void onTileShare(TileItem tileItem) {
        Intent intent = new Intent(this, CreateTileActivity.class);
        intent.putExtra("isTribe", false);
        // Shares open the same editor as edits, but with isUpdate 3 and no tribe target.
        intent.putExtra("isUpdate", 3);
        intent.putExtra("object", tileItem);
        startActivityForResult(intent, Constants.SHARE_REQUEST);
    }

    private void showBottomSheetFragment(boolean forEditDelete) {

        attachmentOptionDialog = BottomSheetOptionForEditDelete.getInstance(forEditDelete);
        attachmentOptionDialog.show(getSupportFragmentManager(), "BottomSheet Fragment");
    }

    private void showAdminBottomSheetFragment() {

        tribeAdminBottomSheet = TribeAdminBottomSheet.getInstance(this);
        tribeAdminBottomSheet.show(getSupportFragmentManager(), "BottomSheet Fragment");
    }


    @Override
    protected void onDestroy() {

        // Cancels the tile listener's subscription and any pending tribe or tile fetches, then
        // removes the service listener before the activity is torn down.
        if (tileUpdateDisposable != null && !tileUpdateDisposable.isDisposed()) {
            tileUpdateDisposable.dispose();
        }
        if (tribeFetchDisposable != null && !tribeFetchDisposable.isDisposed()) {
            tribeFetchDisposable.dispose();
        }
        this.tribeFetchServiceV2.removeListener();
        super.onDestroy();
    }

    @Override
    public void onUserActionTile(TileItem tileItem, boolean forEditDelete) {
        // Remembers which tile's menu was opened, so the bottom sheet's callback knows which tile
        // to act on.
        moreButtonClickedTileItem = tileItem;
        showBottomSheetFragment(forEditDelete);
    }

    @Override
    public void selectedOptionListener(int value) {
        // The sheet is dismissed for every option. The remembered tile is cleared afterward
        // whatever was chosen, so each menu acts on one tile at most once.
        attachmentOptionDialog.dismiss();
        if (moreButtonClickedTileItem != null) {
            // Option 3 opens the editor with isUpdate 2 for this tile, option 4 deletes it and
            // option 5 bookmarks it. Any other value does nothing with the tile.
            if (value == 3) {
                startActivityForResult(new Intent(this, CreateTileActivity.class).putExtra("isUpdate", 2).putExtra("object", moreButtonClickedTileItem), Constants.UPDATE_REQUEST);
            } else if (value == 4) {
                deleteTile(moreButtonClickedTileItem);
            } else if (5 == value) {
                BookmarkHandler.createBookmark(moreButtonClickedTileItem);
            }
        }

        moreButtonClickedTileItem = null;
    }


    private void deleteTile(TileItem moreButtonClickedTileItem) {

        // Deletion goes through the feed action with a null second argument. No local list change
        // is made here.
        FeedFactory.getFeedAction().deleteTile(moreButtonClickedTileItem, null);
    }

    /**
     * Open members list when a member is selected
     */
    @Override
    public void onMemberSelected() {
        openMembersList();
    }

    /**
     * Handle the option selected in the admin bottom sheet
     * @param selectedOption
     *
     */

    @Override
    public void selectedAdminOptionListener(int selectedOption ) {
        tribeAdminBottomSheet.dismiss();
        // Option 1 opens the screen to add members, 2 opens member requests and 3 opens member
        // management. Any other value only dismisses the sheet.
        switch (selectedOption){

            case  1 :
                    openAddMemberRequestsActivity();
                   break;
            case 2:
                    openMemberRequestsActivity();
                   break;
            case 3:
                    openMemberActivity();
                break;
        }
    }
}
