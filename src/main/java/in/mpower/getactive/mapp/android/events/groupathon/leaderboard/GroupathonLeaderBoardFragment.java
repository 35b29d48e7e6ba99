/*
 * Shows the groupathon team leaderboard with a back arrow and opens a team details screen when a
 * row is tapped. getInstance keeps the groupathon, total distance and spectator flag in static
 * fields shared by all instances. onCreateView starts a NewLeaderboardTracker that fills the
 * container and calls setViewItem for each row. Rows without an entry show a pulsing placeholder;
 * rows with one show rank, name and completion percentage, with the user's own team highlighted
 * unless the user is a spectator.
 */
package in.mpower.getactive.mapp.android.events.groupathon.leaderboard;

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

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.leaderboard.team_details.LeaderboardTeamDetailsFragment;
import in.mpower.getactive.mapp.android.events.groupathon.util.GroupathonUtil;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.data.NewLeaderboardTracker;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewItem;

public class GroupathonLeaderBoardFragment extends Fragment implements PinnedListViewAdapter.PinnedListViewAdapterBindViewListener<PinnedListViewItem<JLeaderboardPage.Entry>> {

    private static Groupathon groupathon;
    /**
     * Passed with each entry's distance to GroupathonUtil to get that row's completion percentage.
     */
    private static double totalDistance;
    /**
     * When true, no row is highlighted or marked as the current team.
     */
    private static boolean isSpectator;

    public static GroupathonLeaderBoardFragment getInstance(@NonNull Groupathon groupathon, double totalDistance, boolean isUserSpectator) {
        GroupathonLeaderBoardFragment.groupathon = groupathon;
        GroupathonLeaderBoardFragment.totalDistance = totalDistance;
        GroupathonLeaderBoardFragment.isSpectator = isUserSpectator;
        return new GroupathonLeaderBoardFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_groupathon_leaderboard, container, false);
        initializeView(rootView);
        return rootView;
    }

    private void initializeView(@NonNull View viewContainer) {
        LinearLayout leaderBoardContainerLl = viewContainer.findViewById(R.id.leaderboard_container_ll);
        // Delegates to the activity, which pops the details fragment first if one is on the back
        // stack.
        viewContainer.findViewById(R.id.back_iv).setOnClickListener(view -> getActivity().onBackPressed());
        initializeLeaderBoard(leaderBoardContainerLl);
    }

    @Override
    public void setViewItem(View view, PinnedListViewItem<JLeaderboardPage.Entry> pinnedListViewItem) {
        // A null entry means the row's data has not arrived yet; the else branch shows a
        // placeholder instead.
        JLeaderboardPage.Entry leaderboardItem = pinnedListViewItem.getEntry();
        if (leaderboardItem != null) {
            // Stops any pulse left from an earlier placeholder binding of this view before hiding
            // the placeholder.
            view.findViewById(R.id.dummy_group_lbitem).clearAnimation();
            view.findViewById(R.id.groupathon_list_item).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dummy_group_lbitem).setVisibility(View.GONE);
            TextView rankTv = view.findViewById(R.id.rank_tv);
            TextView teamNameTv = view.findViewById(R.id.team_name_tv);
            TextView completionPercentageTv = view.findViewById(R.id.completion_value_tv);
            rankTv.setText(String.valueOf(leaderboardItem.getRank()));
            teamNameTv.setText(leaderboardItem.getName());
            // The %% writes a literal percent sign, so a returned "45" shows as "45%".
            completionPercentageTv.setText(String.format("%s%%", GroupathonUtil.getGroupathonCompletionPercentage(leaderboardItem.getDistance(), totalDistance)));
            // Highlighted only for a participant whose group ID equals the entry ID; all other
            // rows are set transparent explicitly so no earlier highlight stays on this view.
            if (!isSpectator && leaderboardItem.getId().equals(groupathon.getGroupID()))
                view.setBackgroundColor(getResources().getColor(R.color.current_team_row_background));
            else
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
            View clickableItem = view.findViewById(R.id.clickable_item);
            // An item carrying its own click listener hides the overlay; otherwise the overlay is
            // shown and opens the details screen.
            if (pinnedListViewItem.containsOnClickListener())
                clickableItem.setVisibility(View.GONE);
            else {
                clickableItem.setVisibility(View.VISIBLE);
                // The groupathon distance goes through km2Meters and is truncated by intValue; the
                // covered distance comes from the user's trek, not from the tapped entry.
                clickableItem.setOnClickListener(view1 -> showLeaderBoardDetails(new LeaderboardItemSelectedData(leaderboardItem, groupathon.getLeaderboardID(), isSpectator, isCurrentTeam(leaderboardItem.getId()), UnitSystemUtils.km2Meters(groupathon.getGroupathonDistance()).intValue(), groupathon.getUserTrek().getSteps().getCovered().getDistance())));
            }
        } else {
            view.findViewById(R.id.groupathon_list_item).setVisibility(View.GONE);
            view.findViewById(R.id.dummy_group_lbitem).setVisibility(View.VISIBLE);
            TextView dummyRankTv = view.findViewById(R.id.dummy_rank_tv);
            dummyRankTv.setText(String.valueOf(pinnedListViewItem.getIndex()));
            // Fades from full to 30% opacity over 1000 ms, reverses, and repeats until a real
            // entry binds and clears it.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.3f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            view.findViewById(R.id.dummy_group_lbitem).startAnimation(alphaAnimation);
        }
    }

    private void initializeLeaderBoard(@NonNull ViewGroup leaderboardContainer) {
        // Passing this fragment as the bind listener is what makes the tracker call setViewItem
        // for each row.
        new NewLeaderboardTracker(getActivity(), groupathon.getGroupID(), leaderboardContainer, R.layout.groupathon_lb_list_item, LEADERBOARD_TYPE.GROUPATHON, null, groupathon.getLeaderboardID(), this).start();
    }

    private void showLeaderBoardDetails(@NonNull LeaderboardItemSelectedData leaderboardItemSelectedData) {
        // Null when the fragment is not attached, in which case the tap does nothing.
        FragmentManager fragmentManager = getFragmentManager();
        LeaderboardTeamDetailsFragment leaderboardTeamDetailsFragment = LeaderboardTeamDetailsFragment.getInstance(leaderboardItemSelectedData);
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The same slide_up and slide_down pair serves opening and popping back.
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            fragmentTransaction.replace(R.id.leaderboard_container, leaderboardTeamDetailsFragment);
            // Kept on the back stack so the back key or back arrow returns to the leaderboard.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    private boolean isCurrentTeam(@NonNull String leaderboardItemId) {
        // Same rule as the row highlight: a spectator never has a current team.
        return !isSpectator && groupathon.getGroupID().equals(leaderboardItemId);
    }
}
