/*
 * Shows a finished run: distance, a progress chart, race distance, average speed and pace, three
 * child fragments (speed, pace, time) and a leaderboard in a bottom sheet. Run data comes from
 * onDataChanged, or from the static view model when the view is built without it. updateData
 * pushes it into every view that exists and into the child fragments. Tapping the pace or time
 * container swaps that fragment with the one in slot 1 through OrderChanging, tracked in order.
 * NewLeaderboardTracker fills the leaderboard rows by calling setViewItem for each row.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.common.views.curveanimatedprogress.FitChartRunriot;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.Utils.OrderChanging;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.data.NewLeaderboardTracker;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewItem;

import java.util.Map;

public class Finished extends Fragment implements FragmentDatachangeListener, PinnedListViewAdapter.PinnedListViewAdapterBindViewListener<PinnedListViewItem<JLeaderboardPage.Entry>> {

    /**
     * Remembers the last bottom sheet state handled, so expanding and refreshing run only on a
     * change into EXPANDED.
     */
    private int currentStateOfTheBottomSheet = BottomSheetBehavior.STATE_COLLAPSED;
    private LinearLayout mBottomSheet;
    private NewLeaderboardTracker _tracker;
    private DisplayImageOptions options;

    /**
     * Static, so newInstance overwrites it for every instance; onCreateView reads it only when
     * runData1 is still null.
     */
    private static RunViewModel runViewModel1;
    /**
     * Set through onDataChanged, or in onCreateView from the host's view model for a restored
     * fragment. initializeLayout dereferences it.
     */
    private RunData runData1;
    private SpeedFragment speedFragment;
    private PaceFragment paceFragment;
    private TimeFragment timeFragment;
    /**
     * Maps slot 1 (speed container), 2 (pace container) and 3 (time container) to the fragment now
     * shown there.
     */
    private Map<Integer, Fragment> order;
    private TextView tvRaceProgress;
    private TextView userSpeed;
    private TextView userPace;
    private TextView tvRaceProgressUnit;
    private TextView tvDistanceRaceRunning;
    private boolean isExpanded;
    private FitChartRunriot progresslevel;
    FrameLayout speedlayout, pacelayout, timelayout;

    OrderChanging ordering;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The model goes into the static field rather than into arguments; the fragment returned has
     * no run data yet.
     */
    public static Finished newInstance(RunViewModel Model) {
        Finished finished = new Finished();
        runViewModel1 = Model;
        return finished;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_completed, container, false);
        if (runData1 == null) {
            // Restored by the system (phone turned): no onDataChanged came, but the host's view
            // model, which newInstance was given again, still holds the finished run.
            runData1 = runViewModel1.getFinishedDataMutableLiveData().getValue();
        }
        // Must run before initialorder, because it creates the child fragments that the map
        // stores.
        initializeLayout(view);
        ordering = new OrderChanging();
        order = ordering.initialorder(speedFragment, paceFragment, timeFragment);
        // Swaps slots 1 and 2. From {1 speed, 2 pace, 3 time}, a tap puts pace in the speed
        // container and speed in the pace container, giving {1 pace, 2 speed, 3 time}; a second
        // tap swaps them back.
        pacelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment1 = order.get(2);
                Fragment fragment2 = order.get(1);
                ordering.changeorder(runData1, getActivity().getSupportFragmentManager(), R.id.speed, R.id.pace, fragment1, fragment2);
                order.put(1, fragment1);
                order.put(2, fragment2);
            }
        });

        // Swaps slots 1 and 3. From {1 pace, 2 speed, 3 time}, a tap moves time into the speed
        // container and pace into the time container, giving {1 time, 2 speed, 3 pace}.
        timelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment1 = order.get(3);
                Fragment fragment2 = order.get(1);
                ordering.changeorder(runData1, getActivity().getSupportFragmentManager(), R.id.speed, R.id.time, fragment1, fragment2);
                order.put(1, fragment1);
                order.put(3, fragment2);
            }
        });
        return view;
    }

    /**
     * Creates new child fragments on each call and binds every view field; runData1 must be
     * non-null by the time the leaderboard checks run.
     */
    private void initializeLayout(View view) {
        speedlayout = (FrameLayout) view.findViewById(R.id.speed);
        pacelayout = (FrameLayout) view.findViewById(R.id.pace);
        timelayout = (FrameLayout) view.findViewById(R.id.time);
        speedFragment = SpeedFragment.newInstance();
        paceFragment = PaceFragment.newInstance();
        timeFragment = TimeFragment.newInstance(false);
        // The activity's fragment manager is used, so the three child fragments belong to the
        // activity, and OrderChanging later swaps them there.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().replace(R.id.speed, speedFragment).commit();
            fragmentManager.beginTransaction().replace(R.id.pace, paceFragment).commit();
            fragmentManager.beginTransaction().replace(R.id.time, timeFragment).commit();
        }
        tvRaceProgress = (TextView) view.findViewById(R.id.tvRaceProgress);
        tvRaceProgressUnit = (TextView) view.findViewById(R.id.tvkm);
        userSpeed = (TextView) view.findViewById(R.id.userSpeed);
        userPace = (TextView) view.findViewById(R.id.userPace);
        tvDistanceRaceRunning = (TextView) view.findViewById(R.id.tvDistanceRaceRunning);
        progresslevel = (FitChartRunriot) view.findViewById(R.id.fitChart);

        mBottomSheet = (LinearLayout) view.findViewById(R.id.bottom_sheet);
        options = AndroidUtils.initImageLoader(getContext());
        // hide the leaderboard unless runData is synced and internet is on
        if (!runData1.getIsSynced()) {
            // An unsynced run takes precedence over being offline, so at most one toast is shown.
            disableLeaderBoard(view, R.string.progress_not_synced);
        } else if (!AndroidUtils.isOnline(getContext())) {
            disableLeaderBoard(view, R.string.no_internet_connection);
        }
        // Set up even when the sheet is hidden, so a later showLeaderBoard call in updateData
        // reveals a sheet that works.
        initializeBottomSheet();

        // The tracker starts with the run id whether or not the sheet is hidden.
        initLeaderboard(view, runData1.getUserState().getRunId());
    }

    /**
     * INVISIBLE hides the sheet but keeps its space in the layout.
     */
    private void disableLeaderBoard(View view, int stringID) {
        Toast.makeText(getContext(), stringID, Toast.LENGTH_LONG).show();
        LinearLayout llBottomSheet = (LinearLayout) view.findViewById(R.id.bottom_sheet);
        llBottomSheet.setVisibility(View.INVISIBLE);
    }

    /**
     * The null guard is needed because updateData can run before initializeLayout has bound
     * mBottomSheet.
     */
    private void showLeaderBoard() {
        if (mBottomSheet != null) {
            mBottomSheet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This can arrive before the view exists; updateData then skips the unbound views, and the
     * stored value stops onCreateView from falling back to the view model.
     */
    @Override
    public void onDataChanged(RunData runData) {
        runData1 = runData;
        updateData();
    }

    private void initLeaderboard(View view, String id) {
        final String curUserid = AuthManager.getInstance().getCurrentLoggedInUser();
        // The cast requires this fragment to be attached to an Activity; passing this makes the
        // tracker call setViewItem for each row.
        Activity activity = (Activity) getContext();
        ViewGroup listView = (ViewGroup) view.findViewById(R.id.trek_runriot_participants_list);
        _tracker = new NewLeaderboardTracker(activity, curUserid, listView, R.layout.run_riot_leaderboard_item, LEADERBOARD_TYPE.RUN, null, id, this);
        _tracker.start();
    }

    private void initializeBottomSheet() {
        final BottomSheetBehavior bottomSheetBehavior1 = BottomSheetBehavior.from(mBottomSheet);
        bottomSheetBehavior1.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The close button is looked up from the root view, so it is found anywhere in the
        // hierarchy, not only inside the sheet.
        mBottomSheet.getRootView()
                .findViewById(R.id.close_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetBehavior1.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                });
        bottomSheetBehavior1.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior1.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Each change into EXPANDED reloads the leaderboard; dragging and settling states
                // are ignored.
                if (BottomSheetBehavior.STATE_EXPANDED == newState && currentStateOfTheBottomSheet != newState) {
                    expand(bottomSheet);
                    _tracker.refresh(true);
                    currentStateOfTheBottomSheet = newState;

                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Runs on every collapse, even when the sheet is already collapsed.
                    collapsed(bottomSheet);
                    currentStateOfTheBottomSheet = newState;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                isAdded();
            }
        });
    }

    /**
     * Restores the collapsed look: the activity's back button, background image and up arrow are
     * shown, and the close button and gradient are removed; ibBack must exist in the activity's
     * layout.
     */
    private void collapsed(@NonNull View bottomSheet) {
        getActivity().findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.lb_background_image).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.lb_up_arrow).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.close_button).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.leaderboardframe)
                .setBackground(null);
    }

    /**
     * Mirrors collapsed: it hides the back button, image and arrow, and shows the close button and
     * the gradient.
     */
    private void expand(@NonNull View bottomSheet) {
        getActivity().findViewById(R.id.ibBack).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.lb_background_image).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.lb_up_arrow).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.close_button).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.leaderboardframe)
                .setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.leaderboard_gradient, null));
    }

    /**
     * Runs after onCreateView, so every view is bound and runData1 has come from one of its two
     * sources.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateData();

    }

    /**
     * Each view is null-checked because onDataChanged can call this before the layout exists;
     * runData1 itself must be non-null.
     */
    private void updateData() {
        if (tvRaceProgress != null && tvRaceProgressUnit != null) {
            // The distance and its unit go into separate views, and the unit gets a leading space.
            tvRaceProgress.setText("" + runData1.getUserState().getDistance(runData1.getUserState().getDistCovered()));
            tvRaceProgressUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
        }
        if (progresslevel != null) {
            // The chart is filled to the run's progress value in a fixed colour.
            progresslevel.setValue(runData1.getUserState().getProgress(), Color.parseColor("#fbb116"));
        }
        if (tvDistanceRaceRunning != null) {
            int eventDistance = runData1.getUserState().getEventDistance();
            String runDisanceString = UnitSystemUtils.distanceToString(eventDistance, RunriotUtils.runDistanceFormatter);
            String distUnit = UnitSystemUtils.getDistanceUnit();
            // For example, with distance string "5" and unit "km", the text becomes "5 km race".
            String formatted = String.format("%s %s race", runDisanceString, distUnit);
            tvDistanceRaceRunning.setText(formatted);

        }
        if (userSpeed != null) {
            String avgSpeed = runData1.getUserState().getAvgSpeed();
            String speedUnit = UnitSystemUtils.getSpeedUnit();
            // The small tag makes the unit render smaller, as in "12.3 <small>km/h</small>".
            String formatted = String.format("%s <small>%s</small>", avgSpeed, speedUnit);
            userSpeed.setText(Html.fromHtml(formatted));

        }
        if (userPace != null) {
            String pace = runData1.getUserState().getPace();
            String distUnit = UnitSystemUtils.getDistanceUnit();
            // Pace has no space before the slash, as in "6:00<small>/km</small>".
            String formatted = String.format("%s<small>/%s</small>", pace, distUnit);
            userPace.setText(Html.fromHtml(formatted));
        }
        // The child fragments get the same data; they stay null until initializeLayout creates
        // them.
        if (timeFragment != null) {
            timeFragment.onDataChanged(runData1);
        }
        if (paceFragment != null) {
            paceFragment.onDataChanged(runData1);
        }
        if (speedFragment != null) {
            speedFragment.onDataChanged(runData1);
        }
        // Reveals a sheet that disableLeaderBoard hid once the run is synced and the device is
        // online; this method never hides it again.
        if (runData1.getIsSynced() && mBottomSheet != null && AndroidUtils.isOnline(getContext())) {
            showLeaderBoard();
        }

    }

    @Override
    public void setViewItem(final View parentView, PinnedListViewItem<JLeaderboardPage.Entry> viewItem) {

        // GET ALL THE VIEWS
        ImageViewRounded avatar = (ImageViewRounded) parentView.findViewById(R.id.ivRankProfile);
        // Reset first, so a row bound again does not keep an earlier entry's image or tag.
        avatar.setImageBitmap(AndroidUtils.getDefaultUserImage(getContext()));
        avatar.setTag(null);

        TextView tvRank = (TextView) parentView.findViewById(R.id.tvRank);
        TextView tvYourPace = (TextView) parentView.findViewById(R.id.tvYourPace);
        TextView tvAvgSpeed = (TextView) parentView.findViewById(R.id.tvAvgSpeed);
        TextView tvRankTime = (TextView) parentView.findViewById(R.id.tvRankTime);
        TextView tvUserName = (TextView) parentView.findViewById(R.id.tvUserName);

        // A null entry is a placeholder row: it shows the dummy layout with a 1-based rank (index
        // 0 shows "1") pulsing in alpha between 1.0 and 0.3 every second, then returns.
        if (viewItem.getEntry() == null) {
            parentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

            parentView.findViewById(R.id.listItemLayout).setVisibility(View.GONE);
            parentView.findViewById(R.id.dummyListItem).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.dummyListItem).findViewById(R.id.dummyRank)).setText(viewItem.getIndex() + 1 + "");

            Animation anim = new AlphaAnimation(1.0f, 0.3f);
            anim.setDuration(1000);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            parentView.findViewById(R.id.dummyListItem).startAnimation(anim);
            return;
        } else {
            // Stops the pulse left over from a placeholder binding.
            parentView.findViewById(R.id.dummyListItem).clearAnimation();
            parentView.findViewById(R.id.dummyListItem).setVisibility(View.GONE);
            parentView.findViewById(R.id.listItemLayout).setVisibility(View.VISIBLE);
            // Every bound row starts with its detail panel closed.
            parentView.findViewById(R.id.rlBottomLeaderboard).setVisibility(View.GONE);
            tvUserName.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            if (viewItem.isPinnedView()) {
                parentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.g2_login_bg));
            }
        }

        JLeaderboardPage.Entry entry = viewItem.getEntry();

        // CHECK IF THE USER HAS IMAGE URL. SELECT THE ONE WHERE THE URL STARTS WITH "http"
        String profileImageUrl = "";
        // Uses imageURL if it is valid and starts with "http", otherwise builds a URL from image;
        // if neither is valid, the default avatar stays.
        if (Assert.isValid(entry.getImageURL()) && (entry.getImageURL().startsWith("http"))) {
            profileImageUrl = (entry).getImageURL();
        } else if (Assert.isValid(entry.getImage())) {
            profileImageUrl = CommonUtil.getImageUrl(entry.getImage());
        }

        // IF IMAGE IS PRESENT SET THE IMAGE
        if (Assert.isValid(profileImageUrl)) {
            // The tag records which URL this avatar was loaded for.
            avatar.setTag(profileImageUrl);
            ImageLoader.getInstance().displayImage(profileImageUrl, avatar, options);
        }

        String rank = entry.getRank() + "";
        // The entry's duration is in milliseconds and is converted to display text.
        String time = RunriotUtils.convertMillisToString(entry.getDuration());
        String speed = entry.getAvgSpeed();
        String pace = entry.getPace();

        tvRank.setText(rank);
        tvRankTime.setText(time);
        tvAvgSpeed.setText(speed);
        tvYourPace.setText(pace);

        final String curUserid = AuthManager.getInstance().getCurrentLoggedInUser();
        // The logged-in user's row reads "You" with dark name and time text; other rows show the
        // name and time in white.
        if (entry.getId().equals(curUserid)) {
            tvUserName.setText("You");
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.black_87));
            tvRank.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            tvRankTime.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            tvUserName.setText(entry.getName());
            tvUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            tvRank.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            tvRankTime.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        parentView.findViewById(R.id.listItemLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap shows or hides the tapped row's detail panel based on that panel's own
                // visibility, and records the result in isExpanded.
                if (parentView.findViewById(R.id.rlBottomLeaderboard).getVisibility() != View.VISIBLE) {
                    isExpanded = true;
                    parentView.findViewById(R.id.rlBottomLeaderboard).setVisibility(View.VISIBLE);
                } else {
                    isExpanded = false;
                    parentView.findViewById(R.id.rlBottomLeaderboard).setVisibility(View.GONE);
                }
            }
        });
    }
}
