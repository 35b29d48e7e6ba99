/*
 * Shows a leaderboard screen that hosts twelve leaderboard fragments, one for each mix of points
 * or activity, global or buddy, and month, week or overall, and keeps only one of their containers
 * visible at a time. The current choice lives in the static fields globalOrBuddy, filterTypeTime
 * and isPoints. initType, the bottom-bar handlers and the filter sheet callbacks change that
 * choice, and showRespectiveLayout and getCurrentFragment both read it to arrive at the same
 * fragment. A search box above the board sends queries of three or more characters to a server
 * through SearchAsync and lists the matches in a RecyclerView; further typing that extends the
 * fetched query only filters those results locally. Picking a match or a profile image passes the
 * position to the visible fragment through ProfileScrollListener, and analytic events are
 * published on open, on every layout switch and on every server search.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.profile.JOrgInfo;
import in.mpower.getactive.mapp.android.common.profile.LEADER_BOARD_TYPE;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LBFilters;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own click listener for the toolbar and badge views, the
 * ProfileSearchListener for the search adapter, and the BottomSheetSelectedListener for the filter
 * sheet.
 */
@GaAnalytics(feature = AppFeature.LEADERBOARD)
public class LeaderboardActivity extends ActivityBase implements View.OnClickListener, ProfileSearchListener, BottomSheetSelectedListener {
    private boolean isBuddy = false;
    /**
     * Public and static, so the choice of side can be read outside this class. ACTIVITY is the
     * global side and BUDDY the buddy side; showRespectiveLayout turns any other value into
     * ACTIVITY, and onDestroy sets it back to null.
     */
    public static FilterTypeActivityOrBuddy globalOrBuddy;
    /**
     * Month (M), week (W) or overall; showRespectiveLayout rewrites any value other than M or W to
     * O before it publishes analytics.
     */
    public static FilterTypeTime filterTypeTime;
    private boolean isWeekly = false;
    private boolean isWeeklyLoaded = false;
    private boolean isWeeklyBuddyLoaded = false;
    private boolean isMonthlyBuddyLoaded = false;
    private LinearLayout monthlyLayout;
    private LinearLayout weeklyLayout;
    private LinearLayout globalActivityOverallLayout;
    private LinearLayout buddyActivityOverallLayout;
    private LinearLayout monthlyBuddyLayout;
    private LinearLayout weeklyBuddyLayout;
    private LinearLayout globalPointsLayout;
    private LinearLayout buddyPointsLayout;
    private LinearLayout globalPointsWeeklyLayout;
    private LinearLayout buddyPointsWeeklyLayout;
    private LinearLayout buddyPointsOverallLayout;
    private LinearLayout globalPointsOverallLayout;
    /**
     * Keys are the same strings used as fragment-manager tags in onCreate, so a restored fragment
     * can be found again by its key after recreation.
     */
    private Map<String, Fragment> fragments;
    private Fragment lastFragment = null;
    private String TAG = LeaderboardActivity.class.getSimpleName();
    private SearchAdapter searchAdapter;
    private RelativeLayout fabFilter;
    private BottomSheetFilter bottomSheedFilter;
    public static Toolbar toolbar;
    /**
     * The fragment currently shown, cast to its scroll interface. showRespectiveLayout assigns it,
     * so it is null until the first layout pass; search selection, image clicks and the close
     * button act on it.
     */
    ProfileScrollListener scrollListener;
    private TextView tvNoResult;
    private RecyclerView rvSearch;
    /**
     * Passed to the SearchAdapter constructor; displaySearch clears and refills this same list and
     * then notifies the adapter.
     */
    private List<JLeaderboardPage.Entry> searchResult;
    /**
     * Trimmed text of the search box; the watcher updates it on every change, and onPause clears
     * it.
     */
    private String searchQuery;
    /**
     * Query last sent to the server, or null when none applies; comparing the current text against
     * it decides between a new fetch and a local filter.
     */
    private String fetchedQuery;
    private EditText etSearch;
    private ImageView ivClose, ivSearch, ivFilter;
    private FrameLayout leaderBoardLayout;
    private LinearLayout llInner;
    /**
     * True selects the points boards and false the activity boards; initType sets it to false and
     * then takes the organisation default when org info exists.
     */
    public static Boolean isPoints;
    private FrameLayout notificationFrame;
    private ProgressBar progress_indicator;
    /**
     * Request code that onActivityResult must see before it reads the filter extras.
     */
    private final int FILTER_REQUEST = 111;
    private String filterParent = "Global";
    private String filterChild = "Month";
    /**
     * Kept in a field so it can be removed and re-added around setText(null); otherwise clearing
     * the box would run the search logic again.
     */
    private TextWatcher textWatcher;

    ///Override methods for calligraphy
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Order matters: intializeView must find the containers and toolbar before setSupportActionBar
     * and the fragment transactions use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard_main);
        intializeView();
        setSupportActionBar(toolbar);
        createFragments();
        initType();
        // After recreation the fragment manager has already re-attached the old fragments under
        // their tags, so the new instances from createFragments are swapped for the restored ones
        // instead of being added a second time.
        if (savedInstanceState != null) {
            for (String tag : fragments.keySet()) {
                Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
                if (restored != null)
                    fragments.put(tag, restored);
            }
        } else {
            // On a fresh start each fragment is committed once into its own container, all twelve
            // together; after that only container visibility decides which board is seen.
            getSupportFragmentManager().beginTransaction().add(monthlyLayout.getId(), fragments.get("MONTHLY_ACTIVITY"), "MONTHLY_ACTIVITY").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(weeklyLayout.getId(), fragments.get("WEEKLY_ACTIVITY"), "WEEKLY_ACTIVITY").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(monthlyBuddyLayout.getId(), fragments.get("MONTHLY_BUDDY"), "MONTHLY_BUDDY").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(weeklyBuddyLayout.getId(), fragments.get("WEEKLY_BUDDY"), "WEEKLY_BUDDY").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(buddyPointsLayout.getId(), fragments.get("BUDDY_POINTS"), "BUDDY_POINTS").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(globalPointsLayout.getId(), fragments.get("GLOBAL_POINTS"), "GLOBAL_POINTS").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(buddyPointsWeeklyLayout.getId(), fragments.get("BUDDY_POINTS_WEEKLY"), "BUDDY_POINTS_WEEKLY").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(globalPointsWeeklyLayout.getId(), fragments.get("GLOBAL_POINTS_WEEKLY"), "GLOBAL_POINTS_WEEKLY").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(buddyPointsOverallLayout.getId(), fragments.get("BUDDY_POINTS_OVERALL"), "BUDDY_POINTS_OVERALL").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(globalPointsOverallLayout.getId(), fragments.get("GLOBAL_POINTS_OVERALL"), "GLOBAL_POINTS_OVERALL").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(buddyActivityOverallLayout.getId(), fragments.get("BUDDY_ACTIVITY_OVERALL"), "BUDDY_ACTIVITY_OVERALL").disallowAddToBackStack().commit();
            getSupportFragmentManager().beginTransaction().add(globalActivityOverallLayout.getId(), fragments.get("GLOBAL_ACTIVITY_OVERALL"), "GLOBAL_ACTIVITY_OVERALL").disallowAddToBackStack().commit();
        }
        // Published once per creation; view analytics are published separately by
        // showRespectiveLayout.
        publishAnalyticEvent(ContentEventType.OPEN, "open_lb");
    }

    /**
     * A new sheet is built on each tap; it reports back through the BottomSheetSelectedListener
     * methods below.
     */
    private void showBottomSheetFragment() {
        bottomSheedFilter = new BottomSheetFilter();
        bottomSheedFilter.show(getSupportFragmentManager(), "BottomSheet Fragment");
    }


    /**
     * Looks up every view field and wires listeners; nothing else in the activity may touch those
     * fields before this runs.
     */
    private void intializeView() {
        fabFilter = findViewById(R.id.fabFilter);
        fabFilter.setOnClickListener(this);
        //initialize toolbar
        toolbar = findViewById(R.id.toolbar);
        // Raised above its siblings so the board containers, which are brought to front later, do
        // not draw over it.
        toolbar.bringToFront();
        // initialize custom bottom bar
        findViewById(R.id.chatbar).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.normalIconButton)).setColorFilter(ContextCompat.getColor(this, R.color.g2_login_bg), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.buddyIconButton)).setColorFilter(ContextCompat.getColor(this, R.color.g2_grey_dark), PorterDuff.Mode.SRC_IN);
        //initialize layout
        monthlyLayout = findViewById(R.id.monthlyLayout);
        weeklyLayout = findViewById(R.id.weeklyLayout);
        monthlyBuddyLayout = findViewById(R.id.monthlyBuddyLayout);
        weeklyBuddyLayout = findViewById(R.id.weeklyBuddyLayout);
        buddyPointsLayout = findViewById(R.id.buddyPointsLayout);
        globalPointsLayout = findViewById(R.id.globalPointsLayout);
        buddyPointsWeeklyLayout = findViewById(R.id.buddyPointsWeeklyLayout);
        globalPointsWeeklyLayout = findViewById(R.id.globalPointsWeeklyLayout);
        buddyPointsOverallLayout = findViewById(R.id.buddyPointsOverallLayout);
        globalPointsOverallLayout = findViewById(R.id.globalPointsOverallLayout);
        buddyActivityOverallLayout = findViewById(R.id.buddyActivityOverallLayout);
        globalActivityOverallLayout = findViewById(R.id.globalActivityOverallLayout);
        //data view on no search result
        tvNoResult = (TextView) findViewById(R.id.tvNoResult);
        leaderBoardLayout = (FrameLayout) findViewById(R.id.leaderBoardLayout);
        // Created before the adapter so the adapter is built over this list, which displaySearch
        // refills.
        searchResult = new ArrayList<JLeaderboardPage.Entry>();
        findViewById(R.id.ivChat).bringToFront();
        findViewById(R.id.ivChat).setOnClickListener(this);
        //initialize search views
        etSearch = (EditText) findViewById(R.id.etSearch);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(this);
        notificationFrame = (FrameLayout) findViewById(R.id.notificationFrame);
        notificationFrame.setOnClickListener(this);
        llInner = (LinearLayout) findViewById(R.id.llInner);
        llInner.setOnClickListener(this);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(this);
        progress_indicator = (ProgressBar) findViewById(R.id.progress_indicator);
        rvSearch = (RecyclerView) findViewById(R.id.rvSearched);
        rvSearch.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The activity is passed as listener, so result taps come back to onSearchSelected and
        // onImageClicked.
        searchAdapter = new SearchAdapter(this, searchResult, this);
        rvSearch.setHasFixedSize(true);
        rvSearch.setAdapter(searchAdapter);
        listScrolled();
        searchViewListener();
    }

    /**
     * Hide key board on list touch
     */
    @SuppressLint("ClickableViewAccessibility")
    private void listScrolled() {
        // Any touch on the result list closes the keyboard.
        rvSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {
                hideKeyBoard();
                // Returning false leaves the event to the RecyclerView, so scrolling and item taps
                // still work.
                return false;
            }
        });

    }


    private void searchViewListener() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit. The trimmed length picks one of four paths: empty restores
                // the board, one or two characters clear the results, a new three-character or
                // diverging prefix fetches, and an extension of the fetched query filters locally.
                searchQuery = s.toString().trim();
                // Empty text: show the board again, hide results and the no-result message, and
                // forget the fetched query.
                if (searchQuery.length() == 0) {
                    fetchedQuery = null;
                    leaderBoardLayout.setVisibility(View.VISIBLE);
                    rvSearch.setVisibility(View.INVISIBLE);
                    tvNoResult.setVisibility(View.INVISIBLE);
                    searchAdapter.clearAdapter();
                } else if (searchQuery.length() <= 2) {
                    fetchedQuery = null;
                    checkInternetConnection();
                    leaderBoardLayout.setVisibility(View.INVISIBLE);
                    searchAdapter.clearAdapter();
                } else if (searchQuery.length() == 3 || fetchedQuery == null || !searchQuery.startsWith(fetchedQuery)) {
                    // fetch from the server once; longer queries filter the fetched result locally
                    checkInternetConnection();
                    // Clears any local filter so the list is unfiltered before the new results
                    // arrive.
                    searchAdapter.getFilter().filter("");
                    // The server is queried when the trimmed text is exactly three characters,
                    // or when longer text does not extend the last fetched query. Typing "joh"
                    // fetches; "john" then filters those results locally.
                    fetchedQuery = searchQuery;
                    // The task keeps its own copy of the text, so later typing does not change
                    // what it asks for.
                    new SearchAsync(searchQuery).execute();
                    publishAnalyticEvent(ContentEventType.SEARCH, "search_lb");

                } else {
                    // Reached only when the text is longer than three characters and starts with
                    // fetchedQuery. After "joh" was fetched, "johx" filters locally, while "jane"
                    // does not start with "joh" and fetches again. Deleting back to three
                    // characters also fetches again.
                    checkInternetConnection();
                    searchAdapter.getFilter().filter(searchQuery);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        etSearch.addTextChangedListener(textWatcher);

    }

    /**
     * Publishes an event with just a type and a name; the other overload adds the board
     * parameters.
     */
    private void publishAnalyticEvent(ContentEventType eventType, String eventName) {
        AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder()
                .withEventType(eventType)
                .withName(eventName), LeaderboardActivity.class);
    }

    /**
     * Only shows or hides the offline message; callers go on to fetch or filter either way.
     */
    private void checkInternetConnection() {
        if (!AndroidUtils.isOnline(this)) {
            tvNoResult.setVisibility(View.VISIBLE);
            tvNoResult.setText(getResources().getString(R.string.no_internet_connection));
        } else {
            tvNoResult.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The two boolean arguments follow the key: the first is true for every BUDDY key and the
     * second for every POINTS key. The two global activity boards for month and week use the
     * one-argument factory.
     */
    private void createFragments() {
        fragments = new HashMap<String, Fragment>();
        fragments.put("MONTHLY_ACTIVITY", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.MONTHLY));
        fragments.put("WEEKLY_ACTIVITY", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.WEEKLY));
        fragments.put("MONTHLY_BUDDY", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.MONTHLY, true, false, 0));
        fragments.put("WEEKLY_BUDDY", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.WEEKLY, true, false, 0));
        fragments.put("BUDDY_POINTS", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.MONTHLY, true, true, 0));
        fragments.put("GLOBAL_POINTS", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.MONTHLY, false, true, 0));
        fragments.put("BUDDY_POINTS_WEEKLY", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.WEEKLY, true, true, 0));
        fragments.put("GLOBAL_POINTS_WEEKLY", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.WEEKLY, false, true, 0));
        fragments.put("BUDDY_POINTS_OVERALL", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.OVERALL, true, true, 0));
        fragments.put("GLOBAL_POINTS_OVERALL", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.OVERALL, false, true, 0));
        fragments.put("BUDDY_ACTIVITY_OVERALL", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.OVERALL, true, false, 0));
        fragments.put("GLOBAL_ACTIVITY_OVERALL", LeaderboardFragment.newInstance(LeaderboardFragment.LBType.OVERALL, false, false, 0));
    }

    /**
     * Must follow the same decision tree as showRespectiveLayout so the filters read here belong
     * to the visible board. Any time value other than M or W maps to the overall fragment, and any
     * side other than BUDDY maps to global. For example, points with BUDDY and W gives
     * BUDDY_POINTS_WEEKLY.
     */
    private LeaderboardFragment getCurrentFragment() {
        if (isPoints) {
            if (globalOrBuddy == FilterTypeActivityOrBuddy.BUDDY) {
                if (filterTypeTime == FilterTypeTime.M)
                    return (LeaderboardFragment) fragments.get("BUDDY_POINTS");
                else if (filterTypeTime == FilterTypeTime.W)
                    return (LeaderboardFragment) fragments.get("BUDDY_POINTS_WEEKLY");
                return (LeaderboardFragment) fragments.get("BUDDY_POINTS_OVERALL");
            } else {
                if (filterTypeTime == FilterTypeTime.M)
                    return (LeaderboardFragment) fragments.get("GLOBAL_POINTS");
                else if (filterTypeTime == FilterTypeTime.W)
                    return (LeaderboardFragment) fragments.get("GLOBAL_POINTS_WEEKLY");
                return (LeaderboardFragment) fragments.get("GLOBAL_POINTS_OVERALL");
            }
        } else {
            if (globalOrBuddy == FilterTypeActivityOrBuddy.BUDDY) {
                if (filterTypeTime == FilterTypeTime.M)
                    return (LeaderboardFragment) fragments.get("MONTHLY_BUDDY");
                else if (filterTypeTime == FilterTypeTime.W)
                    return (LeaderboardFragment) fragments.get("WEEKLY_BUDDY");
                return (LeaderboardFragment) fragments.get("BUDDY_ACTIVITY_OVERALL");
            } else {
                if (filterTypeTime == FilterTypeTime.M)
                    return (LeaderboardFragment) fragments.get("MONTHLY_ACTIVITY");
                else if (filterTypeTime == FilterTypeTime.W)
                    return (LeaderboardFragment) fragments.get("WEEKLY_ACTIVITY");
                return (LeaderboardFragment) fragments.get("GLOBAL_ACTIVITY_OVERALL");
            }
        }

    }

    /**
     * The signature takes a View, in the form used for layout onClick handlers. It selects the
     * global or buddy side, retints the two bottom-bar icons and shows that side's board.
     */
    public void loadNormalLeaderboard(View v) {
        // Tints the global icon as active and the buddy icon as inactive, then lets the layout
        // pass pick the matching board.
        globalOrBuddy = FilterTypeActivityOrBuddy.ACTIVITY;
        ((ImageView) findViewById(R.id.normalIconButton)).setColorFilter(ContextCompat.getColor(this, R.color.g2_login_bg), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.buddyIconButton)).setColorFilter(ContextCompat.getColor(this, R.color.g2_grey_dark), PorterDuff.Mode.SRC_IN);
        showRespectiveLayout();
    }

    /**
     * Mirror of loadNormalLeaderboard with the side set to BUDDY and the two icon colours swapped.
     */
    public void loadBuddyLeaderboard(View v) {
        globalOrBuddy = FilterTypeActivityOrBuddy.BUDDY;
        ((ImageView) findViewById(R.id.normalIconButton)).setColorFilter(ContextCompat.getColor(this, R.color.g2_grey_dark), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.buddyIconButton)).setColorFilter(ContextCompat.getColor(this, R.color.g2_login_bg), PorterDuff.Mode.SRC_IN);
        showRespectiveLayout();
    }

    /**
     * Re-runs the layout choice after setting the flag.
     */
    protected void onLeaderboardSelected() {
        isWeekly = true;
        showRespectiveLayout();
    }

    /**
     * Re-runs the layout choice after clearing the flag.
     */
    protected void onMapSelected() {
        isWeekly = false;
        showRespectiveLayout();
    }

    //Set to only selected layout visible
    private void showRespectiveLayout() {
        weeklyLayout.setVisibility(View.GONE);
        weeklyBuddyLayout.setVisibility(View.GONE);
        monthlyBuddyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.GONE);
        globalPointsLayout.setVisibility(View.GONE);
        buddyPointsLayout.setVisibility(View.GONE);
        globalPointsWeeklyLayout.setVisibility(View.GONE);
        buddyPointsWeeklyLayout.setVisibility(View.GONE);
        buddyPointsOverallLayout.setVisibility(View.GONE);
        globalPointsOverallLayout.setVisibility(View.GONE);
        buddyActivityOverallLayout.setVisibility(View.GONE);
        globalActivityOverallLayout.setVisibility(View.GONE);
        // Keeps the search adapter's points flag in step with the board type before any results
        // are shown.
        searchAdapter.setPoints(isPoints);
        if (isPoints) {
            if (globalOrBuddy == FilterTypeActivityOrBuddy.BUDDY) {
                if (filterTypeTime == FilterTypeTime.M) {
                    buddyPointsLayout.setVisibility(View.VISIBLE);
                    // bringToFront is needed as well as VISIBLE so the chosen container draws
                    // above its siblings in the shared frame.
                    buddyPointsLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("BUDDY_POINTS");
                } else if (filterTypeTime == FilterTypeTime.W) {
                    buddyPointsWeeklyLayout.setVisibility(View.VISIBLE);
                    buddyPointsWeeklyLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("BUDDY_POINTS_WEEKLY");
                } else {
                    filterTypeTime = FilterTypeTime.O;
                    buddyPointsOverallLayout.setVisibility(View.VISIBLE);
                    buddyPointsOverallLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("BUDDY_POINTS_OVERALL");
                }
            } else {
                // Any side other than BUDDY, null included, is stored as ACTIVITY here, so the
                // analytics below can call name() on it.
                globalOrBuddy = FilterTypeActivityOrBuddy.ACTIVITY;
                if (filterTypeTime == FilterTypeTime.M) {
                    globalPointsLayout.setVisibility(View.VISIBLE);
                    globalPointsLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("GLOBAL_POINTS");
                } else if (filterTypeTime == FilterTypeTime.W) {
                    globalPointsWeeklyLayout.setVisibility(View.VISIBLE);
                    globalPointsWeeklyLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("GLOBAL_POINTS_WEEKLY");
                } else {
                    filterTypeTime = FilterTypeTime.O;
                    globalPointsOverallLayout.setVisibility(View.VISIBLE);
                    globalPointsOverallLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("GLOBAL_POINTS_OVERALL");
                }
            }

        } else {
            if (globalOrBuddy == FilterTypeActivityOrBuddy.BUDDY) {
                if (filterTypeTime == FilterTypeTime.M) {
                    monthlyBuddyLayout.setVisibility(View.VISIBLE);
                    monthlyBuddyLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("MONTHLY_BUDDY");
                } else if (filterTypeTime == FilterTypeTime.W) {
                    weeklyBuddyLayout.setVisibility(View.VISIBLE);
                    weeklyBuddyLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("WEEKLY_BUDDY");
                } else {
                    filterTypeTime = FilterTypeTime.O;
                    buddyActivityOverallLayout.setVisibility(View.VISIBLE);
                    buddyActivityOverallLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("BUDDY_ACTIVITY_OVERALL");
                }

            } else {
                globalOrBuddy = FilterTypeActivityOrBuddy.ACTIVITY;
                if (filterTypeTime == FilterTypeTime.M) {
                    monthlyLayout.setVisibility(View.VISIBLE);
                    monthlyLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("MONTHLY_ACTIVITY");
                } else if (filterTypeTime == FilterTypeTime.W) {
                    weeklyLayout.setVisibility(View.VISIBLE);
                    weeklyLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("WEEKLY_ACTIVITY");
                } else {
                    filterTypeTime = FilterTypeTime.O;
                    globalActivityOverallLayout.setVisibility(View.VISIBLE);
                    globalActivityOverallLayout.bringToFront();
                    scrollListener = (ProfileScrollListener) fragments.get("GLOBAL_ACTIVITY_OVERALL");
                }

            }
        }
        // Runs last, after normalisation, so the published names match the board now on screen.
        publishAnalyticEvent();
    }

    /**
     * Publishes a LOAD event named view_lb with the board type, side and time period. Age, gender
     * and label are added only when the current fragment has filters set.
     */
    private void publishAnalyticEvent() {
        AppAnalyticEventBuilder builder = AppAnalyticEventBuilder.builder().withEventType(ContentEventType.LOAD)
                .withName("view_lb")
                .withParam(LBAnalyticEventConstant.LB_TYPE, (isPoints ? LEADER_BOARD_TYPE.POINTS : LEADER_BOARD_TYPE.ACTIVITY).name())
                .withParam(LBAnalyticEventConstant.LB_SUBTYPE, globalOrBuddy.name())
                .withParam(LBAnalyticEventConstant.LB_TIME, filterTypeTime.name());
        // getCurrentFragment is called several times here; it returns the same map entry each time
        // as long as the selection fields stay unchanged.
        if (getCurrentFragment() != null && getCurrentFragment().getFilters() != null) {
            builder.withParam(LBAnalyticEventConstant.LB_AGE, getCurrentFragment().getFilters().getAge())
                    .withParam(LBAnalyticEventConstant.LB_GENDER, getCurrentFragment().getFilters().getGender())
                    .withParam(LBAnalyticEventConstant.LB_LABEL, getCurrentFragment().getFilters().getLabel());
        }
        AnalyticApi.publishEvent(builder, LeaderboardActivity.class);
    }

    /**
     * Refreshes both badges and re-runs the layout choice, which also publishes a view event on
     * every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        analyticsScreenOpened("Leader Board Screen");
        setUnseenMessages();
        setNotificationCount();
        showRespectiveLayout();
    }

    /**
     * Defaults are global, month and activity; isPoints is then replaced by the organisation's
     * default when org info is present, and otherwise stays false.
     */
    private void initType() {
        globalOrBuddy = FilterTypeActivityOrBuddy.ACTIVITY;
        filterTypeTime = FilterTypeTime.M;
        isPoints = false;
        JOrgInfo orgInfo = ProfileDataManager.getInstance().getData(null).getOrgInfo();
        if (orgInfo == null) return;
        isPoints = orgInfo.isDefaultLBPoint();
    }

    /**
     * The chat badge is always hidden here, whatever its previous state was.
     */
    private void setUnseenMessages() {
        TextView tv = findViewById(R.id.tvBadgeChat);
        if (tv == null) return;
        tv.clearAnimation();
        tv.setVisibility(View.GONE);
    }

    private void setNotificationCount() {
        final TextView tv = (TextView) findViewById(R.id.tvBadge);
        if (tv == null) return;
        // The count comes from the communication handler under the key NOTIFICATION_UNREAD_COUNT
        // and is cast to int.
        final int count = (int) CommunicationHandler.getInstance().fetchData("NOTIFICATION_UNREAD_COUNT");
        if (count > 0) {
            tv.setText(String.valueOf(count));
            tv.setVisibility(View.VISIBLE);
            // Scales the badge from 70% up to full size over 500 ms, with a bounce at the end.
            Animation anim = new ScaleAnimation(0.7f, 1f, 0.7f, 1f);
            anim.setDuration(500);
            anim.setInterpolator(new BounceInterpolator());
            tv.startAnimation(anim);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleDataRefresh() {

    }

    @Override
    protected String getMenuKey() {
        return LeaderboardCommunicator.navKey;
    }

    /**
     * The checks are separate if statements, not else-if, and each one matches a single view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.notificationFrame) {
            CommunicationHandler.getInstance().navigate("NAV_NOTIFICATIONS", null, this);
        }
        if (id == R.id.fabFilter) {
            showBottomSheetFragment();
        }
        if (id == R.id.ivSearch) {
            findViewById(R.id.ivChat).setVisibility(View.GONE);
            llInner.setVisibility(View.GONE);
            ivClose.setVisibility(View.VISIBLE);
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
            // The watcher is detached so that clearing the box does not go through the empty-text
            // path, and it is attached again afterwards.
            etSearch.removeTextChangedListener(textWatcher);
            etSearch.setText(null);
            // Reset so the next three characters typed start a fresh server fetch.
            fetchedQuery = null;
            etSearch.addTextChangedListener(textWatcher);
            showKeyBoard();
        }
        if (id == R.id.ivClose) {
            findViewById(R.id.ivChat).setVisibility(View.VISIBLE);
            findViewById(R.id.ivChat).bringToFront();
            llInner.setVisibility(View.VISIBLE);
            ivClose.setVisibility(View.GONE);
            etSearch.setVisibility(View.INVISIBLE);
            leaderBoardLayout.setVisibility(View.VISIBLE);
            rvSearch.setVisibility(View.INVISIBLE);
            tvNoResult.setVisibility(View.INVISIBLE);
            hideKeyBoard();
            // When closing the search, the visible fragment is given position 1 through its scroll
            // action.
            if (scrollListener != null)
                scrollListener.actionScroll(1);
        }
        if (id == R.id.ivChat) {
            CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, this);
        }
    }

    private void showKeyBoard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 2);
    }

    /**
     * Uses the search box's window token, so it works even when another view has focus.
     */
    private void hideKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    /**
     * Handles only FILTER_REQUEST with RESULT_OK. A child of Month, ignoring case, clears isWeekly
     * and anything else sets it; a parent of Global clears isBuddy and anything else sets it. Both
     * branches then re-run showRespectiveLayout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_REQUEST && resultCode == RESULT_OK) {
            filterChild = data.getStringExtra("child");
            filterParent = data.getStringExtra("parent");
            if (data.getStringExtra("child").equalsIgnoreCase("Month")) {
                isWeekly = false;
                if (data.getStringExtra("parent").equalsIgnoreCase("Global"))
                    isBuddy = false;
                else
                    isBuddy = true;

                showRespectiveLayout();
            } else {
                isWeekly = true;
                if (data.getStringExtra("parent").equalsIgnoreCase("Global"))
                    isBuddy = false;
                else
                    isBuddy = true;
                showRespectiveLayout();
            }
        }
    }


    /**
     * Called when a search result is chosen: the board comes back, the box is cleared without
     * firing the watcher, and the adapter's position is passed on to the visible fragment's scroll
     * action.
     */
    @Override
    public void onSearchSelected(int position) {
        leaderBoardLayout.setVisibility(View.VISIBLE);
        rvSearch.setVisibility(View.INVISIBLE);
        etSearch.removeTextChangedListener(textWatcher);
        etSearch.setText(null);
        fetchedQuery = null;
        etSearch.addTextChangedListener(textWatcher);
        hideKeyBoard();
        if (scrollListener != null)
            scrollListener.actionScroll(position);

    }

    /**
     * Closes the keyboard and forwards the image, position and name to the visible fragment.
     */
    @Override
    public void onImageClicked(int position, String imageURL, String username) {
        hideKeyBoard();
        if (scrollListener != null)
            scrollListener.actionOpenImageDialog(position, imageURL, username);
    }

    /**
     * applyFilter does not read the name; it re-runs showRespectiveLayout, which picks the board
     * from the static selection fields.
     */
    @Override
    public void selectedOptionListener(String filterName) {
        applyFilter(filterName);
    }

    /**
     * Filters are stored on the fragment for the current selection, so each of the twelve boards
     * keeps its own filters.
     */
    @Override
    public void selectedFilterListener(LBFilters lbFilters) {
        getCurrentFragment().setFilters(lbFilters);
    }

    @Override
    public LBFilters getCurrentFilter() {
        return getCurrentFragment().getFilters();
    }

    /**
     * The static toolbar is cleared only while it still refers to this activity's toolbar, so a
     * toolbar set by another instance is left in place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        globalOrBuddy = null;
        filterTypeTime = null;
        if (toolbar != null && toolbar == findViewById(R.id.toolbar)) {
            toolbar = null;
        }
        GALogger.d(TAG, " onDestroy");
    }

    /**
     * Runs one server search. The board type, period and filters are captured on the UI thread in
     * onPreExecute, and the query and results are handled in doInBackground and onPostExecute.
     */
    private class SearchAsync extends AsyncTask<Object, Object, DataDownloadManager.DownloadStatus> {
        String searchText;
        LEADERBOARD_TYPE leaderboard_type;
        FilterTypeTime timeType;
        LBFilters filters;

        public SearchAsync(String text) {
            this.searchText = text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Maps side and mode to the request type: buddy with points gives BUDDYPOINTS, buddy
            // alone gives BUDDY, global with points gives POINTS, and otherwise ACTIVITY.
            if (globalOrBuddy == FilterTypeActivityOrBuddy.BUDDY) {
                leaderboard_type = isPoints ? LEADERBOARD_TYPE.BUDDYPOINTS : LEADERBOARD_TYPE.BUDDY;
            } else {
                leaderboard_type = isPoints ? LEADERBOARD_TYPE.POINTS : LEADERBOARD_TYPE.ACTIVITY;
            }
            timeType = filterTypeTime;
            // Taken from the fragment visible at start, so the search uses that board's age,
            // gender and label filters.
            filters = getCurrentFragment().getFilters();
            // The spinner stays up until onPostExecute hides it.
            progress_indicator.setVisibility(View.VISIBLE);
            progress_indicator.bringToFront();

        }

        @Override
        protected DataDownloadManager.DownloadStatus doInBackground(Object... params) {
            String url = "https://www.leaderboard.example/lb/search";
            String urlString = url;
            SearchQuery searchQuery = new SearchQuery(searchText, leaderboard_type, timeType);

            searchQuery.setFilters(filters);
            try {
                // The whole query, including text, type, period and filters, is serialised to JSON
                // and URI-encoded into a single userdata parameter.
                urlString = urlString + "?userdata=" + Uri.encode(JSONAdapter.toJSON(searchQuery));
                GALogger.d(TAG, "URLLLLLL" + urlString);

            } catch (DataAdapterException e) {
                GALogger.d(TAG, "Request Url String " + e.getMessage());
            }
            // A GET request whose JSON response is parsed into SearchQueryResult.
            DataDownloadManager.DownloadRequest request = new DataDownloadManager.DownloadRequest.Builder(urlString, null).method(HTTP_METHOD.GET).asUserMode().
                    asJSON(SearchQueryResult.class).
                    build();
            // Blocking download; it runs here on the AsyncTask background thread.
            return DataDownloadManager.getInstance().download(request);
        }

        /**
         * Hides the spinner and hands on the text this task was started with, not the text now in
         * the box.
         */
        @Override
        protected void onPostExecute(DataDownloadManager.DownloadStatus data) {
            super.onPostExecute(data);
            progress_indicator.setVisibility(View.GONE);
            displaySearch(searchText, data);
        }
    }

    /**
     * The filter name is not read; only the layout choice is run again.
     */
    private void applyFilter(String filterName) {
        showRespectiveLayout();
    }

    /**
     * A null or failed download returns early and leaves the current results and views as they
     * are.
     */
    private void displaySearch(String searchedText, DataDownloadManager.DownloadStatus data) {

        if (data == null) {
            return;
        }
        GALogger.d(TAG, " ststus " + data.data + "\n" + data.isSuccess());
        if (!data.isSuccess()) return;
        // Cleared before the check below, so a response whose query does not match leaves an empty
        // list and shows the no-result message.
        searchResult.clear();
        SearchQueryResult searchQueryResult = (SearchQueryResult) data.data;

        // Users are kept only when the searched text contains the query the server sends back. For
        // example, searched "joh" and returned "joh" keeps them, while a returned "jan" keeps
        // none.
        if (searchedText.contains(searchQueryResult.getQuery())) {
            searchResult.addAll(searchQueryResult.getUsers());
        }
        leaderBoardLayout.setVisibility(View.INVISIBLE);
        if (searchResult.size() > 0) {
            rvSearch.setVisibility(View.VISIBLE);
            searchAdapter.notifyDataSetChanged();
            tvNoResult.setVisibility(View.INVISIBLE);
            // Filters by the current searchQuery, so text typed while the request ran still
            // narrows the list. If "joh" was fetched and the box now reads "john", only matches
            // for "john" remain.
            searchAdapter.getFilter().filter(searchQuery);
        } else {
            tvNoResult.setVisibility(View.VISIBLE);
            tvNoResult.setText(getResources().getString(R.string.no_result));
        }
    }


    /**
     * Clearing the query means the next text change sets it again from the box.
     */
    @Override
    protected void onPause() {
        super.onPause();
        searchQuery = null;
    }


}
