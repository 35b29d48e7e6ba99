/*
 * Shows a paged, ranked leaderboard inside a given container and loads it from a server, ten ranks
 * per page. start() and refresh() issue a home fetch, and each request runs in FetchLBAsyncTask.
 * Its result goes through onDataReturn into loadItemsToListView, which merges entries into
 * lbSource by rank and fills items with one slot per rank. The pages set records which pages count
 * as loaded; the scroll listener reads it when scrolling stops and requests the missing pages
 * around the visible rows. The same listener slides and lifts the shared
 * LeaderboardActivity.toolbar, and for BUDDY and ACTIVITY the home response is stored locally and
 * shown before the network answer.
 */
package in.mpower.getactive.mapp.android.leaderboard.data;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.GASpinner;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.leaderboard.LeaderboardActivity;
import in.mpower.getactive.mapp.android.leaderboard.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor inflates and binds the views but fetches nothing, so a caller must call start()
 * or refresh() before any rows appear.
 */
public class NewLeaderboardTracker {
    private final String LOG_TAG = NewLeaderboardTracker.class.getSimpleName();

    private Activity activity;
    private ViewGroup leaderboardContainer = null;
    /**
     * Also set to true after the generic 5xx and 650 errors. It is reset to false only by an error
     * in the 550 to 552 range, and only when no page is recorded, which makes refresh() retry at
     * once.
     */
    private boolean initialized = false; // to say that first fetch has been executed at least once

    // List items
    List<PinnedListViewItem> items = new ArrayList<>();

    /**
     * Rank of the user's pinned row: -1 before any load and 0 after clearList. loadItemsToListView
     * takes it from each response for as long as it is not positive.
     */
    int homeRank = -1;
    /**
     * Number of ranks, which sizes items. Like homeRank, it is taken from responses only while it
     * is not positive, so flank replies never overwrite it.
     */
    int total = -1;
    /**
     * Page numbers, counted from 1 with PAGE_SIZE ranks each, that count as loaded. The idle
     * scroll handler requests only pages that are missing here.
     */
    Set<Integer> pages = new HashSet<>();
    /**
     * Entries by rank from every response since the last clear, so rows fetched as a flank earlier
     * can still fill slots in a later pass.
     */
    Map<Integer, JLeaderboardPage.Entry> lbSource = new HashMap<>();

    /**
     * Chooses the server URL, the request encoding, whether dividers are drawn, the list padding
     * and whether the home response is cached.
     */
    private LEADERBOARD_TYPE lbType;
    /**
     * Period code sent with each request. The values "m" and "w" also select the local cache key
     * for BUDDY and ACTIVITY.
     */
    private String when;

    /**
     * Holds only the most recently started task, because each fetchPage call overwrites it, so the
     * idle scroll handler can cancel only that one.
     */
    private FetchLBAsyncTask fetchLBTask;
    /**
     * Sent with each request; when null or empty, the request carries null instead.
     */
    private LBFilters filters;

    /**
     * True from a cache-first task's onPreExecute until onDataReturn runs. While it is true, the
     * idle scroll handler cancels fetchLBTask and hides the spinner.
     */
    private boolean isLoading = false;

    private int listItemLayout;
    private String userId;
    /**
     * Epoch milliseconds at which start() last issued a home fetch; refresh() measures its
     * five-minute window from here.
     */
    private long lastFetchTime;

    // views
    private GASpinner _gaSpinner;
    private TextView _errorText;

    /**
     * Page n covers ranks (n-1)*10+1 to n*10, so page 3 is ranks 21 to 30.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Cleared for GROUPATHON before placeLeaderboardLayout reads it.
     */
    private boolean addDividers = true;

    /**
     * The spinner appears only on the first start() after construction or after setFilters, so
     * later refreshes reload silently.
     */
    private boolean isFirstLoad = true;

    PinnedListView listView;
    PinnedListViewAdapter adapter;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * List scroll offset from computeVerticalScrollOffset, taken at the last onScrolled event; 0
     * means the list is at its top.
     */
    private int verticalOffset;
    /**
     * dy of the last onScrolled event; only its sign is read when scrolling stops, to pick the
     * hide or show rule.
     */
    private int scrollingOffset;
    /**
     * Passed to setElevation, which takes pixels.
     */
    private static final float TOOLBAR_ELEVATION = 14f;

    /**
     * Order matters: lbType, addDividers, the bind listener and listItemLayout must all be set
     * before placeLeaderboardLayout reads them.
     */
    public NewLeaderboardTracker(Activity activity, String userId, ViewGroup container, int listItemLayout, LEADERBOARD_TYPE type, String when, PinnedListViewAdapter.PinnedListViewAdapterBindViewListener listener) {
        this.activity = activity;
        leaderboardContainer = container;
        this.when = when;
        this.userId = userId;
        this.lbType = type;

        if (type == LEADERBOARD_TYPE.GROUPATHON) {
            addDividers = false;
        }

        this.plvaViewListener = listener;

        setListItemLayout(listItemLayout);
        placeLeaderboardLayout();
    }

    /**
     * Sent in every request and null unless the longer constructor is used.
     */
    String refId;

    /**
     * refId is assigned after the delegated constructor returns. That is early enough, because
     * construction sends no request.
     */
    public NewLeaderboardTracker(Activity activity, String userId, ViewGroup container, int listItemLayout, LEADERBOARD_TYPE type, String when, String refId, PinnedListViewAdapter.PinnedListViewAdapterBindViewListener listener) {
        this(activity, userId, container, listItemLayout, type, when, listener);
        this.refId = refId;
    }

    /**
     * Zero or negative picks the default row layout. placeLeaderboardLayout hands the value to
     * listView once, while setAdapter reads it at each home load, so a later call affects only
     * adapters built afterwards.
     */
    public void setListItemLayout(int layoutRef) {
        listItemLayout = layoutRef <= 0 ? R.layout.leaderboard_listitem : layoutRef;
    }

    /**
     * Needs the spinner and error text bound by placeLeaderboardLayout. It always requests page 0,
     * the home view.
     */
    public void start() {
        if(isFirstLoad) {
            _gaSpinner.setMessage("Updating...");
            _gaSpinner.show(true);
            isFirstLoad = false;
        }
        _errorText.setVisibility(View.GONE);
        fetchPage(0, 0, 0);
        // Records when the request was sent, not when it answered, so refresh() counts from the
        // send time.
        lastFetchTime = System.currentTimeMillis();
    }

    /**
     * Forces a full reload and, by resetting isFirstLoad, shows the spinner again for it.
     */
    public void setFilters(LBFilters filters) {
        this.filters = filters;
        isFirstLoad = true;
        refresh(true);
    }

    /**
     * Inflates the main layout into the container and configures listView. The adapter is attached
     * later, in setAdapter, once the first home response has sized items.
     */
    private void placeLeaderboardLayout() {
        View mainView = LayoutInflater.from(activity).inflate(R.layout.new_leaderboard_main_view, leaderboardContainer);

        listView = (PinnedListView) mainView.findViewById(R.id.pinnedListView);

        // These types drop the list's padding but its bottom room, so their last rows scroll clear of the pinned row and the arrow.
        if(lbType.equals(LEADERBOARD_TYPE.RUN) || lbType.equals(LEADERBOARD_TYPE.WALKATHON) || lbType.equals(LEADERBOARD_TYPE.GROUPATHON) || lbType.equals(LEADERBOARD_TYPE.BOUNTYHUNTER) || lbType.equals(LEADERBOARD_TYPE.STEPCOUNTDOWN)) {
            listView.setPadding(0, 0, 0, listView.getPaddingBottom());
        }

        listView.setResourceId(listItemLayout);

        // GROUPATHON lists get no default decorator.
        if(addDividers)
            listView.setDefaultDecorator();

        listView.setLayoutManager(new LinearLayoutManager(activity));
        // Only warns. Requests still go out, and doInBackground turns the offline case into status
        // 552.
        if (!AndroidUtils.isOnline(activity)) {
            Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }

        // bind views
        if(_gaSpinner == null)
            _gaSpinner = new GASpinner(mainView.findViewById(R.id.outerSpinner));

        // Shown by onDataReturn for empty and failed replies, and hidden again by start() and on
        // success.
        _errorText = (TextView) mainView.findViewById(R.id.leaderboard_error_text);
    }

    /**
     * The offset argument is measured from the first laid-out child before the scroll takes
     * effect.
     */
    public void scrollToPosition(int position) {
        // The row lands one row below the list's top, clear of the own row pinned there (at the top while no row is laid out).
        ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(position, listView.getChildCount() == 0 ? 0 : listView.getChildAt(0).getHeight());
        // position is zero-based. For position 25, fetchPage(3, 1, 1) asks for rank 21 with 10
        // ranks before and 19 after, which is ranks 11 to 40.
        if (position >= PAGE_SIZE ) {
            // Positions below PAGE_SIZE are served by the home fetch, which ignores the flank
            // arguments. It runs only if page 1 is not loaded, as its answer resets the list.
            // Others load their page and a page on each side, where the rows shown around it may lie.
            fetchPage(position / PAGE_SIZE + 1, 1, 1);
        } else if (!pages.contains(1)) {
            // position goes in as rf, which is only carried through to onDataReturn and never used
            // for page 0.
            fetchPage(0, 0, position);
        }
    }

    // toolbar scrolling
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The annotation only tells lint that the call is guarded; the runtime check is isLollipop().
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void toolbarSetElevation(float elevation) {
        if (isLollipop()) {
            LeaderboardActivity.toolbar.setElevation(elevation);
        }
    }

    /**
     * Slides the toolbar back to translation 0 over 180 ms. The elevation is set as the slide
     * starts: flat when the list is at its top, raised otherwise.
     */
    private void toolbarAnimateShow(final int verticalOffset) {
        LeaderboardActivity.toolbar.animate()
                .translationY(0)
                .setInterpolator(new LinearInterpolator())
                .setDuration(180)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        toolbarSetElevation(verticalOffset == 0 ? 0 : TOOLBAR_ELEVATION);
                    }
                });
    }

    /**
     * Slides the toolbar up by its full height. The elevation is dropped only when the slide ends,
     * so the shadow stays visible while it moves.
     */
    private void toolbarAnimateHide() {
        LeaderboardActivity.toolbar.animate()
                .translationY(-LeaderboardActivity.toolbar.getHeight())
                .setInterpolator(new LinearInterpolator())
                .setDuration(180)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toolbarSetElevation(0);
                    }
                });
    }

    /**
     * Runs on every home load and rebuilds the adapter over the current items list.
     */
    private void setAdapter() {
        Rect rect = new Rect();
        listView.getWindowVisibleDisplayFrame(rect);
        // With a visible frame bottom of 1920 px, the adapter receives 384.
        int screenHeight = rect.bottom;
        adapter = new PinnedListViewAdapter(activity,
                listItemLayout,
                items,
                screenHeight / 5,
                plvaViewListener);

        listView.setAdapter(adapter);
        // Removing the previous listener keeps repeated home loads from stacking listeners that
        // would each trigger fetches.
        if (scrollListener != null) {
            listView.removeOnScrollListener(scrollListener);
        }
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (LeaderboardActivity.toolbar != null) {
                    // The outer field is written explicitly so onScrollStateChanged and
                    // toolbarAnimateShow read the offset from this event.
                    NewLeaderboardTracker.this.verticalOffset = listView.computeVerticalScrollOffset();
                    scrollingOffset = dy;

                    // condition to check scrolling down or up
                    int toolbarYOffset = (int) (dy - LeaderboardActivity.toolbar.getTranslationY());
                    // Cancels any running show or hide animation, so the manual translation below
                    // is not overwritten.
                    LeaderboardActivity.toolbar.animate().cancel();

                    // toolbarYOffset adds dy to the part already hidden. With a 56 px toolbar at
                    // -30 and dy 10, it is 40, below 56, so the toolbar moves to -40.
                    if (scrollingOffset > 0) { // scrolling down
                        if (toolbarYOffset < LeaderboardActivity.toolbar.getHeight()) {
                            if (verticalOffset > LeaderboardActivity.toolbar.getHeight()) {
                                toolbarSetElevation(TOOLBAR_ELEVATION);
                            }
                            LeaderboardActivity.toolbar.setTranslationY(-toolbarYOffset);
                        } else {
                            toolbarSetElevation(0);
                            LeaderboardActivity.toolbar.setTranslationY(-LeaderboardActivity.toolbar.getHeight());
                        }
                    } else if (scrollingOffset < 0) { // scrolling up
                        // With the toolbar at -30 and dy -40, toolbarYOffset is -10, so the
                        // toolbar snaps fully into view; with dy -10 it becomes -20 instead.
                        if (toolbarYOffset < 0) {
                            if (verticalOffset <= 0) {
                                toolbarSetElevation(0);
                            }
                            LeaderboardActivity.toolbar.setTranslationY(0);
                        } else {
                            if (verticalOffset > LeaderboardActivity.toolbar.getHeight()) {
                                toolbarSetElevation(TOOLBAR_ELEVATION);
                            }
                            LeaderboardActivity.toolbar.setTranslationY(-toolbarYOffset);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Page loading and toolbar snapping wait until the list stops, so a fling does not
                // send a request for each page it passes.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    // Fetch data if required, i.e. next and previous flank.
                    int current = getPageNumber(layoutManager.findFirstVisibleItemPosition() + 1, total);
                    // Adapter positions are zero-based and ranks one-based, hence the +1. An empty
                    // list or a total of 0 or -1 yields -1 for both pages.
                    int lastPage = getPageNumber(layoutManager.findLastVisibleItemPosition() + 1, total);

                    // Cancelling drops that task's reply, because AsyncTask skips onPostExecute
                    // for a cancelled task.
                    if (isLoading) {
                        if (fetchLBTask != null) {
                            fetchLBTask.cancel(true);
                            fetchLBTask = null;
                        }
                        _gaSpinner.show(false);
                        isLoading = false;
                    }

                    // skip the last visible page if it is already loaded
                    int nextPage = lastPage;
                    // If the last visible page is already loaded, the page after it becomes the
                    // candidate.
                    if (pages.contains(lastPage)) {
                        nextPage = lastPage + 1;
                    }

                    // is right flank required
                    if (nextPage <= getPageNumber(total, total) && !pages.contains(nextPage)) {
                        // With total 95, pages {1,2,3} and the last visible rank 30, nextPage is 4
                        // and page 5 is also missing, so fetchPage(4, 0, 1) asks for ranks 31 to
                        // 50.
                        boolean isRightFlankRequired = nextPage + 1 <= getPageNumber(total, total) && !pages.contains(nextPage + 1);

                        // getPageNumber(total, total) is the page count, so nothing is requested
                        // past the last page.
                        fetchPage(nextPage, 0, isRightFlankRequired ? 1 : 0);
                    }

                    // No left flank is requested when the first and last visible rows sit on
                    // the same page.
                    boolean samePage = current == lastPage;

                    // is left flank required
                    if (pages.contains(current)) {
                        current = current - 1;
                    }
                    // The current > 1 test leaves page 1 to the home fetch. For first visible rank
                    // 48 and last rank 56, with page 5 loaded, page 4 is tried, and fetchPage(4,
                    // 1, 0) asks for ranks 21 to 40 if page 3 is missing.
                    if (!samePage && current > 1 && !pages.contains(current)) {
                        boolean isLeftFlankRequired = current - 1 > 1 && !pages.contains(current - 1);

                        fetchPage(current, isLeftFlankRequired ? 1 : 0, 0);
                    }

                    // toolbar hide condition
                    if (LeaderboardActivity.toolbar != null) {
                        // After a downward scroll, the toolbar hides once the list is scrolled
                        // past the toolbar's height, and is shown again otherwise.
                        if (scrollingOffset > 0) {
                            if (verticalOffset > LeaderboardActivity.toolbar.getHeight()) {
                                toolbarAnimateHide();
                            } else {
                                toolbarAnimateShow(verticalOffset);
                            }
                        } else if (scrollingOffset < 0) {
                            // After an upward scroll, it hides only if it is more than 60 percent
                            // hidden, below -33.6 for a 56 px toolbar, and the list is past its
                            // height; otherwise it is shown.
                            if (LeaderboardActivity.toolbar.getTranslationY() < -LeaderboardActivity.toolbar.getHeight() * 0.6
                                    && verticalOffset > LeaderboardActivity.toolbar.getHeight()) {
                                toolbarAnimateHide();
                            } else {
                                toolbarAnimateShow(verticalOffset);
                            }
                        }
                    }
                }
            }
        };
        listView.addOnScrollListener(scrollListener);
    }

    /**
     * Network fetches that first show the cached home response, where one exists, and mark the
     * task as loading.
     */
    private void fetchPage(int pageNumber, int lf, int rf) {
        fetchPage(pageNumber, lf, rf, true);
    }

    private void fetchPage(int pageNumber, int lf, int rf, boolean fetchLocalFirst) {
        // Rejects the -1 that getPageNumber returns for out-of-range positions.
        if (pageNumber < 0)
            return;

        String url;
        // The BUDDY types use a separate endpoint, and doInBackground encodes their body
        // differently.
        if((lbType.equals(LEADERBOARD_TYPE.BUDDY) || lbType.equals(LEADERBOARD_TYPE.BUDDYPOINTS))) {
            url = "https://www.lbservice-regional.example/lb/stream/response";
        } else {
            url = "https://www.lbservice-main.example/lb/stream/response";
        }

        String request;
        // Home asks for the first PAGE_SIZE ranks, with 20 ranks on each side, and starts at rank
        // 1.
        if (pageNumber == 0) { // home
            // home and first 10 data
            request = createRequestString(true, 1, PAGE_SIZE * 2, PAGE_SIZE * 2);
        } else {
            // Page 4 with lf 1 and rf 0 gives rank 31, left 10 and right 9, so ranks 21 to 40 are
            // requested.
            int rank = (pageNumber - 1) * PAGE_SIZE + 1;
            // request data with left and right flanks
            request = createRequestString(false, rank, lf * PAGE_SIZE, (rf + 1) * PAGE_SIZE - 1);
        }
        // Stored before execute so the scroll handler can cancel it; any earlier task keeps
        // running untracked.
        fetchLBTask = new FetchLBAsyncTask(url, request, pageNumber, lf, rf);
        fetchLBTask.setFetchLocalFirst(fetchLocalFirst);
        fetchLBTask.execute();
    }

    /**
     * Called on the main thread, from onPreExecute for a cached home response and from
     * onPostExecute for the network reply, so a home page can arrive twice.
     */
    private void onDataReturn(DataDownloadManager.DownloadStatus status, int pageNumber, int lf, int rf) {
        _gaSpinner.show(false);
        isLoading = false;

        GALogger.i(LOG_TAG, "onDataReturn - " + status.isSuccess() + " " + status.responseCode + " " + status.message);

        if (status.isSuccess()) {
            _errorText.setVisibility(View.GONE);

            ResponseObj responseObj = (ResponseObj) status.data;
            // A success without data leaves the list and initialized unchanged.
            if (responseObj == null) return;
            // A total of 0 clears everything and shows the empty message instead of rows.
            if (responseObj.getTotal() == 0) {
                clearList();
                _errorText.setVisibility(View.VISIBLE);
                _errorText.setText("NO DATA");
                _errorText.bringToFront();
            } else {
                loadItemsToListView(responseObj, pageNumber, lf, rf);
            }

            initialized = true;
        } else if (status.responseCode == 552
                || status.responseCode == 551
                || status.responseCode == 550) {
            // These three codes must be tested before the general 5xx branch, which they also
            // match; 552 is what doInBackground returns when offline.
            _errorText.setText("COULDN'T FETCH THE DATA");
            _errorText.setVisibility(View.VISIBLE);
            _errorText.bringToFront();
            // initialized goes back to false only when Assert.isNonEmpty does not accept pages, so
            // a list already on screen is kept as it is.
            if(!Assert.isNonEmpty(pages))
                initialized = false;
        } else if (status.responseCode/100 == 5) {
            // error case
            _errorText.setText("ERROR");
            _errorText.setVisibility(View.VISIBLE);
            _errorText.bringToFront();
            // Marking the tracker initialized means refresh() waits for the five-minute window
            // rather than retrying at once.
            initialized = true;
        } else if (status.responseCode == 650) {
            // Any other unsuccessful code only hides the spinner and leaves the current error text
            // as it was.
            _errorText.setText("NO DATA");
            _errorText.setVisibility(View.VISIBLE);
            _errorText.bringToFront();
            initialized = true;
        }
    }

    /**
     * Builds the JSON body: home requests carry firstX, paged ones carry the starting rank, and
     * both carry the left and right counts.
     */
    private String createRequestString(boolean home, int rank, int l, int r) {
        LBRequest request = new LBRequest();
        if(lbType == LEADERBOARD_TYPE.GROUPATHON) {
            // For GROUPATHON the userId value is also sent as the group id.
            request.setGroupId(userId);
        }
        request.setUserId(userId);
        request.setRefId(refId);
        request.setType(lbType);
        request.setHome(home);
        // when is sent only if Assert.isValid accepts it.
        if (Assert.isValid(when))
            request.setWhen(when);
        if (home) {
            request.setFirstX(PAGE_SIZE);
        } else {
            request.setRank(rank);
        }
        request.setFilters(filters == null || filters.isEmpty() ? null : filters);
        request.setLeft(l);
        request.setRight(r);

        String requestString = null;
        try {
            // Returns null when serialization throws, since the exception is only printed.
            requestString = JSONAdapter.toJSON(request);
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
        return requestString;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * With initialized true and the last start four minutes ago, nothing happens; at five minutes
     * or more, or when forced, the list is cleared and reloaded.
     */
    public void refresh(boolean forceRefresh) {
        long FIVE_MINUTES = 5 * 60 * 1000;
        if (forceRefresh || !initialized || (System.currentTimeMillis() - lastFetchTime) >= FIVE_MINUTES) {
            clearList();
            start();
        }
    }

    /**
     * Unlike refresh(), it keeps the current rows until the reply arrives and skips the cached
     * pass, so isLoading stays false and lastFetchTime is not updated.
     */
    public void triggerDataRefresh() {
        GALogger.info(LOG_TAG, "Triggering data refresh");
        fetchPage(0, 0, 0, false);
    }

    /**
     * Drops every row, page mark and cached entry, but not the adapter or any task in flight.
     */
    private void clearList() {
        items.clear();
        pages.clear();
        lbSource.clear();

        // Zero rather than -1 still lets loadItemsToListView take both values from the next
        // response, since it tests for values of 0 or less.
        homeRank = 0;
        total = 0;

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public long getLastFetchTime() {
        return lastFetchTime;
    }

    /**
     * Returns the 1-based page of a 1-based rank, or -1 outside 1..size. For example, rank 20 is
     * on page 2, rank 21 on page 3, and rank 0 gives -1.
     */
    int getPageNumber(int pos, int size) {
        if (pos <= 0 || pos > size)
            return -1;
        int remainder = pos % PAGE_SIZE;
        return remainder == 0 ? ((pos - remainder) / PAGE_SIZE) : ((pos - remainder) / PAGE_SIZE + 1);
    }

    private PinnedListViewAdapter.PinnedListViewAdapterBindViewListener plvaViewListener;

    /**
     * A home reply (page 0) rebuilds every slot from rank 1 to total. A paged reply rewrites only
     * its own span and notifies each changed row.
     */
    private void loadItemsToListView(ResponseObj obj, int pageNumber, int lf, int rf) {
        // Clear data if first page, data stored previously
        if (pageNumber == 0) {
            // Each home reply resets the list, which is why scrollToPosition avoids a home fetch
            // once page 1 is loaded.
            clearList();
        }

        // merge the fetched entries
        lbSource.putAll(obj.getRankData());

        if (homeRank <= 0) {
            homeRank = obj.getHomeRank();

            if (homeRank <= 0) {
                if (listView != null)
                    listView.hidePinnedView();
            }
        }

        if (total <= 0) {
            total = obj.getTotal();
            Log.i("LOG", "Total items : " + total);
        }

        // Page 3 with lf 1 and rf 1 gives start 21-10=11 and end 30+11-1=40, later capped at
        // total.
        int start = pageNumber == 0 ? 1 : (pageNumber - 1) * PAGE_SIZE + 1 - lf * PAGE_SIZE;
        int end = (pageNumber == 0 ?
                PAGE_SIZE * 2 :
                (lf + rf + 1 ) * PAGE_SIZE) + start - 1;

        if (pageNumber == 0) {
            end = total;
        } else {
            end = end > total ? total : end;
        }

        // Fills items with one null slot per rank so that set(rank-1) works for any rank in range.
        if(items.size() == 0) {
            items = new ArrayList<>();
            for(int i=0;i<total;i++) {
                items.add(null);
            }
        }

        for (int rank = start; rank <= end; rank++) {

            int index;
            int currentPageNumber = 0;

            JLeaderboardPage.Entry entry = lbSource.get(rank);

            // A rank missing from lbSource gets a placeholder item with a null entry, which keeps
            // its slot occupied.
            if (entry == null) {
                index = rank - 1;
                items.set(index, new PinnedListViewItem(null, index));
            } else {

                index = rank - 1;
                PinnedListViewItem pinnedListViewItem = new PinnedListViewItem(entry, index);

                // The adapter is told about the pinned row only if it already exists; on the first
                // home load it is built afterwards, in setAdapter.
                if (rank == homeRank) {
                    pinnedListViewItem.setPinnedView(true);
                    if(adapter != null) {
                        adapter.setPinnedItem(pinnedListViewItem, index);
                        listView.refreshMyRankView();
                    }
                }

                items.set(index, pinnedListViewItem);
                if (adapter != null) {
                    adapter.notifyItemChanged(index );
                }

                // A page is marked as loaded only in paged replies, when its last rank (a multiple
                // of 10, or total) has an entry; a gap there lets the scroll handler ask again.
                if (pageNumber != 0 &&
                        ((rank % PAGE_SIZE) == 0 ||
                                rank == total)) {
                    currentPageNumber = getPageNumber(rank, total);
                }

                if (currentPageNumber > 0 && !pages.contains(currentPageNumber)) {
                    pages.add(currentPageNumber);
                }
            }
        }

        // Home replies mark pages directly, without checking which entries arrived.
        if (pageNumber == 0) {

            // Built after the loop so the new adapter starts with every slot filled.
            setAdapter();

            // Add first page of the leaderboard early itself
            pages.add(1);

            // Save the home response locally, only for weekly and monthly leaderboards
            try {
                // Only BUDDY and ACTIVITY with period "m" or "w" are stored; onPreExecute reads
                // the same four keys back.
                switch (lbType) {
                    case BUDDY:
                        if(when.equalsIgnoreCase("m"))
                            DataStoreManager.saveToDefault("datastore.lb.monthly.buddy", JSONAdapter.toJSON(obj));
                        else if(when.equalsIgnoreCase("w"))
                            DataStoreManager.saveToDefault("datastore.lb.weekly.buddy", JSONAdapter.toJSON(obj));

                        break;

                    case ACTIVITY:
                        if(when.equalsIgnoreCase("m"))
                            DataStoreManager.saveToDefault("datastore.lb.monthly.general", JSONAdapter.toJSON(obj));
                        else if(when.equalsIgnoreCase("w"))
                            DataStoreManager.saveToDefault("datastore.lb.weekly.general", JSONAdapter.toJSON(obj));

                        break;
                }
            } catch (DataAdapterException e) {
                GALogger.i(LOG_TAG, "DatabaseAdapterException "+e.getMessage());
            }

            // Found the right page, add it to the pagelist
            int currentPage = getPageNumber(homeRank, total);
            // For home rank 47 and total 95, this marks pages 4, 5 and 6 as loaded.
            pages.add(currentPage);

            if (currentPage - 1 > 0) {
                pages.add(currentPage - 1);
            }
            if (currentPage + 1 <= total) {
                pages.add(currentPage + 1);
            }
        }
    }

    /**
     * One task per request, carrying its page and flank counts back to onDataReturn.
     */
    private class FetchLBAsyncTask extends AsyncTask<Object, Object, DataDownloadManager.DownloadStatus> {

        private String url;
        private String requestString;
        private int lf;
        private int rf;
        /**
         * Stays null when building throws, since that exception is only printed.
         */
        DataDownloadManager.DownloadRequest request;
        private int pageNumber;
        /**
         * Cleared only by triggerDataRefresh, which skips both the cached pass and the loading
         * flag.
         */
        private boolean fetchLocalFirst = true;

        public FetchLBAsyncTask(String url, String request, int pageNumber, int lf, int rf) {
            this.url = url;
            requestString = request;
            this.pageNumber = pageNumber;
            this.lf = lf;
            this.rf = rf;
        }

        /**
         * Runs on the main thread before the download starts, so a cached home response is drawn
         * at once and the network reply later replaces it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!fetchLocalFirst) return;

            // load from local
            isLoading = true;
            // Only the home page is cached, so other pages skip the lookup but still count as
            // loading.
            if (pageNumber != 0) return;
            try {

                ResponseObj responseObj = null;
                // Each branch reads the string stored under the key that loadItemsToListView saves
                // to and parses it back into a ResponseObj.
                switch (lbType) {
                    case BUDDY:
                        if(when.equalsIgnoreCase("m")) {
                            DataStoreManager.StoredItem storedItem = DataStoreManager.getFromDefault("datastore.lb.monthly.buddy");

                            String responseString = null;

                            if (storedItem.getData() != null)
                                responseString = (String) storedItem.getData();

                            if (Assert.isValid(responseString)) {
                                responseObj = JSONAdapter.toObject(responseString, NewLeaderboardTracker.ResponseObj.class);
                            }
                        } else if(when.equalsIgnoreCase("w")) {
                            DataStoreManager.StoredItem storedItem = DataStoreManager.getFromDefault("datastore.lb.weekly.buddy");

                            String responseString = null;

                            if (storedItem.getData() != null)
                                responseString = (String) storedItem.getData();

                            if (Assert.isValid(responseString)) {
                                responseObj = JSONAdapter.toObject(responseString, NewLeaderboardTracker.ResponseObj.class);
                            }
                        }

                        break;

                    case ACTIVITY:
                        if(when.equalsIgnoreCase("m")) {
                            DataStoreManager.StoredItem storedItem = DataStoreManager.getFromDefault("datastore.lb.monthly.general");

                            String responseString = null;

                            if (storedItem.getData() != null)
                                responseString = (String) storedItem.getData();

                            if (Assert.isValid(responseString)) {
                                responseObj = JSONAdapter.toObject(responseString, NewLeaderboardTracker.ResponseObj.class);
                            }
                        } else if(when.equalsIgnoreCase("w")) {
                            DataStoreManager.StoredItem storedItem = DataStoreManager.getFromDefault("datastore.lb.weekly.general");

                            String responseString = null;

                            if (storedItem.getData() != null)
                                responseString = (String) storedItem.getData();

                            if (Assert.isValid(responseString)) {
                                responseObj = JSONAdapter.toObject(responseString, NewLeaderboardTracker.ResponseObj.class);
                            }
                        }

                        break;
                }


                // The cached copy is fed through the normal path as an HTTP 200 success;
                // onDataReturn then sets isLoading back to false while the network task is still
                // running.
                if (responseObj != null) {
                    DataDownloadManager.DownloadStatus localStatus = new DataDownloadManager.DownloadStatus();
                    localStatus.responseCode = HttpURLConnection.HTTP_OK;
                    localStatus.data = responseObj;

                    NewLeaderboardTracker.this.onDataReturn(localStatus, pageNumber, lf, rf);
                }
            } catch (DataAdapterException e) {
                GALogger.error(LOG_TAG, " DataAdapterException" + e.getMessage());
            }
        }

        /**
         * Both overrides only call super, so a cancelled task leaves the list unchanged.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(DataDownloadManager.DownloadStatus downloadStatus) {
            super.onCancelled(downloadStatus);
        }

        /**
         * Runs off the main thread. Offline is reported as a 552 status without building a
         * request.
         */
        @Override
        protected DataDownloadManager.DownloadStatus doInBackground(Object... params) {
            // Check for internet connection managed here
            if (!AndroidUtils.isOnline(activity)) {
                DataDownloadManager.DownloadStatus status = new DataDownloadManager.DownloadStatus();
                status.responseCode = 552;
                return status;
            }

            // fetch data from server
            try {

                // The BUDDY types send the URL-encoded JSON as a user data parameter with the
                // _GA_APIV header; the others post the raw UTF-8 JSON as application/json.
                if(lbType.equals(LEADERBOARD_TYPE.BUDDY) || lbType.equals(LEADERBOARD_TYPE.BUDDYPOINTS)) {
                    request = new DataDownloadManager.DownloadRequest.Builder(url, null)
                            .method(HTTP_METHOD.POST)
                            .postUserDataParameter(URLEncoder.encode(requestString, "UTF-8"))
                            .asUserMode()
                            .header("_GA_APIV", "2")
                            .asJSON(ResponseObj.class)
                            .build();

                } else {
                    request = new DataDownloadManager.DownloadRequest.Builder(url, null)
                        .contentType("application/json")
                        .method(HTTP_METHOD.POST)
                        .postData(requestString.getBytes("UTF-8"))
                        .asUserMode()
                        .asJSON(ResponseObj.class)
                        .build();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // DownloadRequest.asJSON names ResponseObj, and onDataReturn casts the status data to
            // that type.
            return DataDownloadManager.getInstance().download(request);
        }

        @Override
        protected void onPostExecute(DataDownloadManager.DownloadStatus downloadStatus) {
            // Replies that arrive while the activity is finishing are dropped, so no views of a
            // closing screen are touched.
            if (activity.isFinishing()) return;

            NewLeaderboardTracker.this.onDataReturn(downloadStatus, pageNumber, lf, rf);
        }

        /**
         * Must be called before execute, since onPreExecute reads it.
         */
        public void setFetchLocalFirst(boolean fetchLocalFirst) {
            this.fetchLocalFirst = fetchLocalFirst;
        }
    }

    /**
     * ****************************************************************************************
     * Request setup
     */

    public class LBRequest {

        /**
         * Filled by createRequestString and turned into JSON with JSONAdapter.toJSON.
         */
        private String groupId = null;

        private String userId = null;
        private String refId;
        private long orgId = 0l;

        /**
         * Set for the page 0 request, which sends firstX instead of rank.
         */
        private boolean isHome = false;
        private int rank = 0;
        private int left = 0;
        private int right = 0;
        /**
         * PAGE_SIZE in home requests and 0 otherwise.
         */
        private int firstX = 0;
        private int lastX = 0;

        private LEADERBOARD_TYPE type;
        private String when;

        private LBFilters filters;

        public void setFilters(LBFilters filters) {
            this.filters = filters;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setType(LEADERBOARD_TYPE type) {
            this.type = type;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setWhen(String when) {
            this.when = when;
        }

        public void setHome(boolean home) {
            isHome = home;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public void setFirstX(int x) {
            this.firstX = x;
        }

        public void setLastX(int x) {
            this.lastX = x;
        }
    }

    /**
     * Parsed from the server reply and from the cached string alike; both total and homeRank are
     * read only while the tracker's own values are not positive.
     */
    public class ResponseObj {

        private int total;
        private int homeRank;
        /**
         * Keys are ranks, starting at 1, which loadItemsToListView looks up; the map starts empty.
         */
        private Map<Integer, JLeaderboardPage.Entry> rankData = new HashMap<>();

        int getTotal() {
            return total;
        }

        int getHomeRank() {
            return homeRank;
        }

        Map<Integer, JLeaderboardPage.Entry> getRankData() {
            return rankData;
        }

        @Override
        public String toString() {
            return "ResponseObj{" +
                    "total=" + total +
                    ", homeRank=" + homeRank +
                    ", rankData=" + rankData +
                    '}';
        }
    }
}
