/*
 * Shows the walkathon leaderboard and opens a details screen when a row is tapped. getInstance
 * stores the walkathon, its total distance and the spectator flag in the arguments, and
 * onCreateView restores them before building any view. initializeLeaderBoard passes the row
 * container and this fragment to a NewLeaderboardTracker, which calls setViewItem for each row it
 * binds. setViewItem either draws a real entry or a pulsing placeholder. Tapping a real row packs
 * it into LeaderboardItemSelectedData and swaps in LeaderboardUserDetailsFragment on the back
 * stack.
 */
package in.mpower.getactive.mapp.android.events.walkathon.leaderboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;
import in.mpower.getactive.mapp.android.events.walkathon.leaderboard.team_details.LeaderboardUserDetailsFragment;
import in.mpower.getactive.mapp.android.events.walkathon.util.WalkathonUtil;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.data.NewLeaderboardTracker;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewItem;

public class WalkathonLeaderBoardFragment extends Fragment implements PinnedListViewAdapter.PinnedListViewAdapterBindViewListener<PinnedListViewItem<JLeaderboardPage.Entry>> {
    /**
     * getInstance keeps these in the fragment's arguments (the walkathon as JSON) and onCreateView
     * reads them back, so each instance shows its own values, also when the system recreates it.
     */
    private static final String ARG_WALKATHON = "walkathon";
    private static final String ARG_TOTAL_DISTANCE = "total_distance";
    private static final String ARG_IS_SPECTATOR = "is_spectator";
    /**
     * Restored from the arguments in onCreateView and read by setViewItem, showLeaderBoardDetails
     * and isCurrentTeam, so rows can only be bound after onCreateView has run.
     */
    private Walkathon walkathon;
    private double totalDistance;
    private boolean isSpectator;

    /**
     * Use this instead of the plain constructor, because onCreateView reads getArguments without a
     * null check.
     */
    public static WalkathonLeaderBoardFragment getInstance(@NonNull Walkathon walkathon,
                                                           double totalDistance,
                                                           boolean isSpectator) {
        WalkathonLeaderBoardFragment fragment = new WalkathonLeaderBoardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WALKATHON, new Gson().toJson(walkathon));
        args.putDouble(ARG_TOTAL_DISTANCE, totalDistance);
        args.putBoolean(ARG_IS_SPECTATOR, isSpectator);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These fields must be set before initializeView, since binding rows reads walkathon,
        // totalDistance and isSpectator.
        Bundle args = getArguments();
        walkathon = new Gson().fromJson(args.getString(ARG_WALKATHON), Walkathon.class);
        totalDistance = args.getDouble(ARG_TOTAL_DISTANCE);
        isSpectator = args.getBoolean(ARG_IS_SPECTATOR);
        View leaderBoardView = inflater.inflate(R.layout.layout_groupathon_leaderboard, container, false);
        initializeView(leaderBoardView);
        return leaderBoardView;
    }

    private void initializeView(@NonNull View leaderBoardView) {
        LinearLayout leaderboardContainerLl = leaderBoardView.findViewById(R.id.leaderboard_container_ll);
        // Back uses the activity's normal back handling, which pops the details screen if one is
        // on the back stack.
        leaderBoardView.findViewById(R.id.back_iv).setOnClickListener((view) -> getActivity().onBackPressed());
        ((TextView) leaderBoardView.findViewById(R.id.team_title_tv)).setText(R.string.name);
        initializeLeaderBoard(leaderboardContainerLl);
    }

    /**
     * Called by the tracker for each row. A null entry means the row has no data yet and gets the
     * placeholder branch.
     */
    @Override
    public void setViewItem(View view, PinnedListViewItem<JLeaderboardPage.Entry> item) {
        JLeaderboardPage.Entry leaderboardEntry = item.getEntry();
        if (leaderboardEntry != null) {
            // Stops a pulse that may still be running on this view from an earlier placeholder
            // binding, before the placeholder is hidden.
            view.findViewById(R.id.dummy_group_lbitem).clearAnimation();
            view.findViewById(R.id.groupathon_list_item).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dummy_group_lbitem).setVisibility(View.GONE);

            TextView rankTv = view.findViewById(R.id.rank_tv);
            TextView teamNameTv = view.findViewById(R.id.team_name_tv);
            TextView completionValueTv = view.findViewById(R.id.completion_value_tv);

            rankTv.setText(String.valueOf(leaderboardEntry.getRank()));
            teamNameTv.setText(CommonUtil.getFormattedUserName(leaderboardEntry.getName()));
            // The "%%" in the format writes a literal percent sign, so a completion value of 45
            // shows as "45%".
            completionValueTv.setText(String.format("%s%%", WalkathonUtil.getWalkathonCompletionPercentage(leaderboardEntry.getDistance(), totalDistance)));

            // The viewer's own row is highlighted only for participants. Every other row gets a
            // transparent background, so a view that was highlighted before is reset.
            if (!isSpectator && leaderboardEntry.getId().equals(walkathon.getUserTrek().getUser().getId())) {
                view.setBackgroundColor(getResources().getColor(R.color.current_team_row_background));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            View clickableItemView = view.findViewById(R.id.clickable_item);
            // When the item already has its own click listener, the overlay is hidden so it cannot
            // catch taps. Otherwise the overlay opens the details screen.
            if (item.containsOnClickListener()) {
                clickableItemView.setVisibility(View.GONE);
            } else {
                clickableItemView.setVisibility(View.VISIBLE);
                // The last argument is the viewer's own covered distance as a percentage of the
                // route, not the tapped row's figure. The details screen uses it as the marker
                // showing where the viewer's team stands.
                clickableItemView.setOnClickListener((v) -> showLeaderBoardDetails(new LeaderboardItemSelectedData(leaderboardEntry,
                        walkathon.getLeaderboardID(),
                        isSpectator,
                        isCurrentTeam(leaderboardEntry.getId()),
                        walkathon.getTrekData().getTrekRoute().getDistance(),
                        WalkathonUtil.getWalkathonCompletionPercentage(walkathon.getUserTrek().getSteps().getCovered().getDistance(),
                                                                       walkathon.getTrekData().getTrekRoute().getDistance()))));
            }

        } else {
            // Placeholder branch: the row shows its list index as the rank until the entry
            // arrives.
            view.findViewById(R.id.groupathon_list_item).setVisibility(View.GONE);
            view.findViewById(R.id.dummy_group_lbitem).setVisibility(View.VISIBLE);
            TextView rankTv = view.findViewById(R.id.dummy_rank_tv);
            rankTv.setText(String.valueOf(item.getIndex()));
            // Fades from full opacity to 0.3 over 1000 ms and back again, repeating until
            // clearAnimation is called in the entry branch.
            Animation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            view.findViewById(R.id.dummy_group_lbitem).startAnimation(alphaAnimation);
        }
    }

    /**
     * The tracker gets the logged-in user, the container to fill, the row layout, the WALKATHON
     * type and this leaderboard's id. Passing this fragment as the bind listener is what makes it
     * call setViewItem. Nothing is shown until start is called.
     */
    private void initializeLeaderBoard(@NonNull ViewGroup leaderboardContainerLl) {
        NewLeaderboardTracker lbController = new NewLeaderboardTracker(getActivity(),
                AuthManager.getInstance().getCurrentLoggedInUser(),
                leaderboardContainerLl,
                R.layout.groupathon_lb_list_item,
                LEADERBOARD_TYPE.WALKATHON,
                null,
                walkathon.getLeaderboardID(),
                this);
        lbController.start();
    }

    /**
     * Replaces the view in R.id.leaderboard_container and adds the change to the back stack, so
     * back returns to the list. The four animations cover enter, exit, pop enter and pop exit. If
     * the fragment manager is null, the fragment is not attached and the tap does nothing.
     */
    private void showLeaderBoardDetails(@NonNull LeaderboardItemSelectedData leaderboardItemSelectedData) {
        FragmentManager fragmentManager = getFragmentManager();
        LeaderboardUserDetailsFragment leaderboardUserDetailsFragment = LeaderboardUserDetailsFragment.getInstance(leaderboardItemSelectedData);
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            transaction.replace(R.id.leaderboard_container, leaderboardUserDetailsFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Spectators never count as the current team, whatever the ids are.
     */
    private boolean isCurrentTeam(@NonNull String groupAthonTeamId) {
        return !isSpectator && walkathon.getUserTrek().getUser().getId().equals(groupAthonTeamId);
    }

}
