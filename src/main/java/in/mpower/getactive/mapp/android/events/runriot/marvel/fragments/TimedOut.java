/*
 * Shows the end-of-run screen for a run that has timed out: distance covered, a progress chart,
 * the event distance, average speed and pace, three stat panels the user can swap, and a
 * leaderboard in a bottom sheet. runData1 must be supplied through onDataChanged before the view
 * is built, because initializeLayout reads it without a null check. onCreateView builds the views
 * and child fragments, onViewCreated fills them through updateData, and each later onDataChanged
 * call fills them again. The leaderboard tracker is started with the run id and calls back into
 * setViewItem to bind each row. The order map is shared by both click handlers and records which
 * panel fragment sits in which slot.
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
import in.mpower.getactive.mapp.android.events.data.RunRiotData;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.Utils.OrderChanging;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.data.NewLeaderboardTracker;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the run-data listener and the row binder that the leaderboard adapter calls for
 * each visible entry.
 */
public class TimedOut extends Fragment implements FragmentDatachangeListener, PinnedListViewAdapter.PinnedListViewAdapterBindViewListener<PinnedListViewItem<JLeaderboardPage.Entry>> {
    private static RunViewModel runViewModel1;
    private TextView tvRaceProgress;
    private TextView tvRaceProgressUnit;
    private TextView userSpeed;
    private TextView userPace;
    private TextView tvDistanceRaceRunning;
    private FitChartRunriot progresslevel;
    private RunData runData1;
    private NewLeaderboardTracker _tracker;
    private DisplayImageOptions options;
    private LinearLayout mBottomSheet;

    /**
     * Last sheet state that was handled, so a repeated EXPANDED callback does not refresh the
     * leaderboard a second time.
     */
    private int currentStateOfTheBottomSheet = BottomSheetBehavior.STATE_COLLAPSED;
    /**
     * Run levels of the event, sorted by ascending distance, so index 0 is always the shortest
     * race.
     */
    private List<RunRiotData.RunLevel> distanceOptionsList;
    private boolean isExpanded;
    FrameLayout speedlayout;
    FrameLayout pacelayout;
    FrameLayout timelayout;
    OrderChanging ordering;
    /**
     * Slot number to the fragment now shown there; the click handlers treat key 1 as the speed
     * container, 2 as pace and 3 as time.
     */
    private Map<Integer,Fragment> order;
    private SpeedFragment speedFragment;
    private PaceFragment paceFragment;
    private TimeFragment timeFragment;
    /**
     * The view model goes into a static field rather than the fragment arguments, so every
     * instance shares the value from the most recent call.
     */
    public static TimedOut newInstance(RunViewModel runViewModel) {
        TimedOut fragment = new TimedOut();
        runViewModel1 = runViewModel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timedout, container, false);
        initializeLayout(view);
        ordering=new OrderChanging();
        // Must run after initializeLayout, because the three panel fragments passed here are
        // created inside it.
        order=ordering.initialorder(speedFragment,paceFragment,timeFragment);
        pacelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the pace panel swaps its fragment with the one in the speed slot. For
                // example, starting from speed/pace, one tap leaves pace in slot 1 and speed in
                // slot 2, and a second tap swaps them back.
                Fragment paceSlotFragment=order.get(2);
                Fragment speedSlotFragment=order.get(1);
                ordering.changeorder(runData1,getActivity().getSupportFragmentManager(),R.id.speed,R.id.pace,paceSlotFragment,speedSlotFragment);
                order.put(1, paceSlotFragment);
                order.put(2, speedSlotFragment);
            }
        });
        timelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same swap for the time panel against slot 1, so slot 2 is left alone; after a
                // pace swap, this moves the pace fragment into the time slot.
                Fragment timeSlotFragment=order.get(3);
                Fragment speedSlotFragment=order.get(1);
                ordering.changeorder(runData1,getActivity().getSupportFragmentManager(),R.id.speed,R.id.time,timeSlotFragment,speedSlotFragment);
                order.put(1,timeSlotFragment);
                order.put(3,speedSlotFragment);
            }
        });
        return view;
    }

    private void initializeLayout(View view) {
        distanceOptionsList = new ArrayList<>();
        distanceOptionsList.clear();
        // Needs runData1 and its event details to be non-null here, since no check guards this
        // line.
        distanceOptionsList.addAll(runData1.getGroupRunEventDetails().getRunLevelMap().values());
        //Sort run levels by distance.
        Collections.sort(distanceOptionsList, (lhs, rhs) -> lhs.getDistance() - rhs.getDistance());

        // With no run id yet, the user state falls back to the shortest level. For levels of 5000,
        // 10000 and 21000, it takes the 5000 level's run id and event distance 5000, with zero
        // distance covered and status TIMED_OUT.
        if (runData1.getUserState().getRunId() == null) {
            runData1.getUserState().setRunId(getRunIdAtPosition(0));
            runData1.getUserState().setEventDistance(distanceOptionsList.get(0).getDistance());
            runData1.getUserState().setDistCovered(0.0);
            runData1.getUserState().setStatus(RunStatus.TIMED_OUT);
        }

        // Sync state is checked before connectivity, so unsynced data shows only the sync message.
        // The sheet is made INVISIBLE, not GONE, so it keeps its space. updateData makes it
        // visible again whenever the data is synced and the device is online.
        if (!runData1.getIsSynced()) {
            disableLeaderBoard(view, R.string.progress_not_synced);
        } else if (!AndroidUtils.isOnline(getContext())) {
            disableLeaderBoard(view, R.string.no_internet_connection);

        }
        speedlayout=(FrameLayout)view.findViewById(R.id.speed);
        pacelayout=(FrameLayout)view.findViewById(R.id.pace);
        timelayout=(FrameLayout)view.findViewById(R.id.time);
        // New panel fragments are made on each view creation. They are committed through the
        // activity's fragment manager, not a child manager, in three separate transactions.
        speedFragment = SpeedFragment.newInstance();
        paceFragment = PaceFragment.newInstance();
        timeFragment= TimeFragment.newInstance(false);
        FragmentManager m = getActivity().getSupportFragmentManager();
        if (m != null) {
            m.beginTransaction().replace(R.id.speed,speedFragment).commit();
            m.beginTransaction().replace(R.id.pace,paceFragment).commit();
            m.beginTransaction().replace(R.id.time,timeFragment).commit();
        }
        tvRaceProgress = view.findViewById(R.id.tvRaceProgress);
        tvRaceProgressUnit = view.findViewById(R.id.tvkm);
        userSpeed = view.findViewById(R.id.userSpeed);
        userPace = view.findViewById(R.id.userPace);
        tvDistanceRaceRunning = view.findViewById(R.id.tvDistanceRaceRunning);
        progresslevel = view.findViewById(R.id.fitChart);
        mBottomSheet = view.findViewById(R.id.bottom_sheet);
        options = AndroidUtils.initImageLoader(getContext());
        // Runs only after mBottomSheet is found, because the behaviour is looked up from that
        // view.
        initializeBottomSheet();
        // Uses the run id from the user state, which may be the default set a few lines above.
        initLeaderboard(view, runData1.getUserState().getRunId());
    }

    /**
     * Finds the sheet from the passed view instead of the field, because initializeLayout calls
     * this before mBottomSheet is assigned. INVISIBLE keeps the sheet's layout space.
     */
    private void disableLeaderBoard(View view, int errorMsgResId) {
        Toast.makeText(getContext(), errorMsgResId, Toast.LENGTH_LONG).show();
        LinearLayout mBottomSheet = view.findViewById(R.id.bottom_sheet);
        mBottomSheet.setVisibility(View.INVISIBLE);
    }

    /**
     * The null check covers calls from updateData that arrive before initializeLayout has assigned
     * the sheet.
     */
    private void showLeaderBoard() {
        if (mBottomSheet != null) {
            mBottomSheet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tracker gets this fragment as its bind listener, so each row it renders comes back
     * through setViewItem. The context is cast to Activity, so the fragment must be attached to
     * one.
     */
    private void initLeaderboard(View rootView, String leaderboardRunId) {
        String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        Activity parentActivity = (Activity) getContext();
        ViewGroup parentViewGroup = rootView.findViewById(R.id.trek_runriot_participants_list);
        _tracker = new NewLeaderboardTracker(parentActivity, userId, parentViewGroup, R.layout.run_riot_leaderboard_item,
                LEADERBOARD_TYPE.RUN, null, leaderboardRunId, this);
        _tracker.start();
    }

    private void initializeBottomSheet() {
        // The sheet starts collapsed; the close button, found through the root view, collapses it
        // again.
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheet.getRootView().findViewById(R.id.close_button).setOnClickListener(view -> {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
//was Expanding
                if (BottomSheetBehavior.STATE_EXPANDED == newState && currentStateOfTheBottomSheet != newState) {
                    // Reloads the leaderboard only on a change into EXPANDED, then shows the
                    // expanded look and records the state.
                    _tracker.refresh(true);
                    expand(bottomSheet);
                    currentStateOfTheBottomSheet = newState;
//was COLLAPSED
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Collapsing has no such guard, so the collapsed look is applied again on
                    // every COLLAPSED callback.
                    collapsed(bottomSheet);
                    currentStateOfTheBottomSheet = newState;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (isAdded()) {
                }
            }
        });
    }

    /**
     * Reverses expand: shows the activity's back button, the sheet's background image and up arrow
     * again, hides the close button and removes the gradient.
     */
    private void collapsed(@NonNull View bottomSheet) {
        getActivity().findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.lb_background_image).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.lb_up_arrow).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.close_button).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.leaderboardframe).setBackground(null);
    }

    /**
     * While expanded, the activity's back button, background image and arrow are hidden, only the
     * close button shows, and the frame gets the gradient drawable.
     */
    private void expand(@NonNull View bottomSheet) {
        getActivity().findViewById(R.id.ibBack).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.lb_background_image).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.lb_up_arrow).setVisibility(View.INVISIBLE);
        bottomSheet.findViewById(R.id.close_button).setVisibility(View.VISIBLE);
        bottomSheet.findViewById(R.id.leaderboardframe).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.leaderboard_gradient, null));
    }

    @Override
    public void onDataChanged(RunData runData) {
        // Replaces the held run data and redraws. Every view update in updateData is null-checked,
        // so this may come before or after the view exists.
        runData1 = runData;
        updateData();
    }

    /**
     * Returns an empty string for an index outside the list. With three levels, pos 3 or -1 gives
     * "" and pos 2 gives the longest level's run id.
     */
    private String getRunIdAtPosition(int pos) {
        if (pos > distanceOptionsList.size() - 1 || pos < 0) {
            return "";
        }
        return distanceOptionsList.get(pos).getRunId();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First fill of the views, once they have been inflated and assigned in onCreateView.
        updateData();
    }

    private void updateData() {
        if (tvRaceProgress != null && tvRaceProgressUnit != null) {
            // The covered distance is converted by the user state's getDistance, with the unit
            // shown in a separate view after a leading space.
            tvRaceProgress.setText(runData1.getUserState().getDistance(runData1.getUserState().getDistCovered()) + "");
            tvRaceProgressUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
        }

        if (progresslevel != null) {
            // Progress is drawn in a fixed red-orange colour.
            progresslevel.setValue(runData1.getUserState().getProgress(), Color.parseColor("#FA3C1F"));
        }

        if (tvDistanceRaceRunning != null) {
            // The event distance is truncated to an int before formatting, then shown as the
            // distance, the unit and the word race.
            String distanceRace = UnitSystemUtils.distanceToString(runData1.getUserState().getEventDistance().intValue(), RunriotUtils.runDistanceFormatter);
            distanceRace = String.format("%s %s race", distanceRace, UnitSystemUtils.getDistanceUnit());
            tvDistanceRaceRunning.setText(distanceRace);
        }

        if (userSpeed != null) {
            // The small tag, read by Html.fromHtml, draws the speed unit smaller than the value.
            String speed = String.format("%s <small>%s</small>", runData1.getUserState().getAvgSpeed(), UnitSystemUtils.getSpeedUnit());
            userSpeed.setText(Html.fromHtml(speed));
        }

        if (userPace != null) {
            // Pace is shown as the value followed by a smaller slash and distance unit, with no
            // space before the slash.
            String pace = String.format("%s<small>/%s</small>", runData1.getUserState().getPace(), UnitSystemUtils.getDistanceUnit());
            userPace.setText(Html.fromHtml(pace));
        }

        if (timeFragment != null) {
            // Only the time panel receives the new data here; the speed and pace panels are not
            // passed it.
            timeFragment.onDataChanged(runData1);
        }

        // Reverses disableLeaderBoard once the data is synced and the device is online, so the
        // sheet can come back on a later update.
        if (runData1.getIsSynced() && mBottomSheet != null && AndroidUtils.isOnline(getContext())) {
            showLeaderBoard();
        }
    }

    @Override
    public void setViewItem(View parentView, PinnedListViewItem<JLeaderboardPage.Entry> listItemData) {
        // Rows can be reused, so the picture is reset to the default and its tag cleared before
        // this entry's image may replace them.
        ImageViewRounded imageViewLeaderBoard = parentView.findViewById(R.id.ivRankProfile);
        imageViewLeaderBoard.setImageBitmap(AndroidUtils.getDefaultUserImage(getContext()));
        imageViewLeaderBoard.setTag(null);

        TextView rank = parentView.findViewById(R.id.tvRank);
        TextView yourPace = parentView.findViewById(R.id.tvYourPace);
        TextView speed = parentView.findViewById(R.id.tvAvgSpeed);
        TextView time = parentView.findViewById(R.id.tvRankTime);
        TextView userName = parentView.findViewById(R.id.tvUserName);

        // A null entry is a placeholder row. It shows only a rank of index plus one (index 4 shows
        // 5) and a pulsing dummy layout, and binding stops there.
        if (listItemData.getEntry() == null) {
            parentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            parentView.findViewById(R.id.listItemLayout).setVisibility(View.GONE);
            parentView.findViewById(R.id.dummyListItem).setVisibility(View.VISIBLE);
            ((TextView) parentView.findViewById(R.id.dummyListItem).findViewById(R.id.dummyRank)).setText(String.valueOf(listItemData.getIndex() + 1));
            // Fades between full and 30 percent opacity, reversing each second, until the row is
            // bound again with a real entry.
            Animation animation1 = new AlphaAnimation(1.0f, 0.3f); //fade the placeholder in and out
            animation1.setDuration(1000);  //1 second duration for each animation cycle
            animation1.setRepeatMode(Animation.REVERSE);
            animation1.setRepeatCount(Animation.INFINITE);  //repeating indefinitely
            parentView.findViewById(R.id.dummyListItem).startAnimation(animation1);
            return;
        } else {
            // The pulse is stopped and the detail area is hidden, so a reused row always starts
            // with its details collapsed.
            parentView.findViewById(R.id.dummyListItem).clearAnimation();
            parentView.findViewById(R.id.dummyListItem).setVisibility(View.GONE);
            parentView.findViewById(R.id.listItemLayout).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.rlBottomLeaderboard).setVisibility(View.GONE);
        }

        userName.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // A pinned row gets a different background from ordinary white rows.
        if (listItemData.isPinnedView()) {
            parentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.g2_login_bg));
        } else {
            parentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        JLeaderboardPage.Entry leaderboardItem = listItemData.getEntry();

        String imageUrl = "";
        // A full URL starting with http is used as it is; otherwise an image key is turned into a
        // URL through CommonUtil. If neither is valid, the default picture and the null tag stay.
        if (Assert.isValid(leaderboardItem.getImageURL()) && leaderboardItem.getImageURL().startsWith("http")) {
            imageUrl = leaderboardItem.getImageURL();
        } else if (Assert.isValid(leaderboardItem.getImage())) {
            imageUrl = CommonUtil.getImageUrl(leaderboardItem.getImage());
        }
        if (Assert.isValid(imageUrl)) {
            // The tag holds the URL being loaded into this image view.
            imageViewLeaderBoard.setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl, imageViewLeaderBoard, options);
        }

        rank.setText(leaderboardItem.getRank() + "");
        time.setText(RunriotUtils.convertMillisToString(leaderboardItem.getDuration()));
        speed.setText(leaderboardItem.getAvgSpeed());
        yourPace.setText(leaderboardItem.getPace());

        String loginUserId = AuthManager.getInstance().getCurrentLoggedInUser();
        // The logged-in user's own row reads You instead of a name. The only colour that differs
        // is the time, which is black for the user and the run_dis colour for others.
        if (leaderboardItem.getId().equals(loginUserId)) {
            userName.setText("You");
            userName.setTextColor(ContextCompat.getColor(getContext(), R.color.black_87));
            rank.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            time.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            userName.setText(leaderboardItem.getName());
            userName.setTextColor(ContextCompat.getColor(getContext(), R.color.black_87));
            rank.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            time.setTextColor(ContextCompat.getColor(getContext(), R.color.run_dis));
        }
        // The listener is set again on each bind, so it always refers to the row view being bound
        // now.
        parentView.findViewById(R.id.listItemLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isExpanded is a single field for the whole fragment, not one per row. Each tap
                // toggles this row's details based on their current visibility.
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
