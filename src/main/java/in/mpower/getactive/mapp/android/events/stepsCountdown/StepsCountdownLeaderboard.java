/*
 * Shows the full leaderboard for one steps countdown event, with a pulsing placeholder for rows
 * that have no data yet. getInstance stores the event response in a static field and puts its id
 * in the fragment arguments. onCreateView inflates the layout, and initializeView wires the back
 * icon and the title. It then passes the list container to a NewLeaderboardTracker and starts it.
 * This fragment is given to the tracker as the bind-view listener, and its setViewItem fills each
 * row: rank, name and steps when an entry exists, otherwise a placeholder showing the item's
 * index.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.data.NewLeaderboardTracker;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewItem;

public class StepsCountdownLeaderboard extends Fragment implements PinnedListViewAdapter.PinnedListViewAdapterBindViewListener<PinnedListViewItem<JLeaderboardPage.Entry>> {
    /**
     * Set by getInstance and read when the leaderboard starts. When it is not set, the event id kept
     * in the fragment arguments is used. It is shared by every instance of this class.
     */
    private static StepsCountdownEventResponse stepsCountdownEventResponse;

    /**
     * Argument key for the event id, stored as a string by getInstance; initializeLeaderBoard
     * falls back to it when the static response is null.
     */
    private static final String ARG_EVENT_ID = "event_id";


    /**
     * Assigns the shared static response before building the fragment, so every later call
     * replaces the value that any instance reads in initializeLeaderBoard. The response and its id
     * must be non-null, because getId().toString() is called on them.
     */
    public static StepsCountdownLeaderboard getInstance(@NonNull StepsCountdownEventResponse stepsCountdownEventResponse) {
        StepsCountdownLeaderboard.stepsCountdownEventResponse = stepsCountdownEventResponse;
        StepsCountdownLeaderboard fragment = new StepsCountdownLeaderboard();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, stepsCountdownEventResponse.getId().toString());
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * A fragment created through this constructor alone has no arguments, so it depends on the
     * static response for its event id.
     */
    public StepsCountdownLeaderboard() {
        // EMPTY CONSTRUCTOR
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_stepscountdown_leaderboard, container, false);
        initializeView(view);
        return view;
    }

    /**
     * The back icon forwards to the host's onBackPressed; in both activities that removes this
     * fragment while it is the active full leaderboard.
     */
    private void initializeView(@NonNull View view) {
        LinearLayout leaderboardcontainer = view.findViewById(R.id.leaderboard_container_ll);
        ((ImageView) view.findViewById(R.id.back_iv)).setOnClickListener(backButton -> getActivity().onBackPressed());
        ((TextView) view.findViewById(R.id.team_title_tv)).setText(R.string.name);
        initializeLeaderBoard(leaderboardcontainer);
    }

    @Override
    public void setViewItem(View view, PinnedListViewItem<JLeaderboardPage.Entry> item) {
        JLeaderboardPage.Entry stepsCountdownLeaderboardItem = item.getEntry();
        // A null entry means the row has no data yet, so the placeholder group is shown instead.
        if (stepsCountdownLeaderboardItem != null) {
            // Clears any pulse left from an earlier placeholder use of this view before the real
            // row is shown.
            view.findViewById(R.id.dummy_group_lbitem).clearAnimation();
            view.findViewById(R.id.groupathon_list_item).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dummy_group_lbitem).setVisibility(View.GONE);
            TextView rankView = view.findViewById(R.id.rank_tv);
            TextView userName = view.findViewById(R.id.team_name_tv);
            TextView stepsTv = view.findViewById(R.id.completion_value_tv);
            // "%,d" groups digits with the default locale's separator, so a rank of 1234 shows as
            // "1,234" in an English locale; steps are formatted the same way.
            rankView.setText(String.format("%,d", stepsCountdownLeaderboardItem.getRank()));
            userName.setText(CommonUtil.getFormattedUserName(stepsCountdownLeaderboardItem.getName()));
            stepsTv.setText(String.format("%,d", stepsCountdownLeaderboardItem.getSteps()));
            // A row whose id matches the logged-in user gets the highlight colour. Other rows are
            // reset to transparent, so a reused view does not keep an earlier highlight.
            if (stepsCountdownLeaderboardItem.getId().equals(AuthManager.getInstance().getCurrentLoggedInUser())) {
                view.setBackgroundColor(Color.parseColor("#42bcd2"));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        } else {
            view.findViewById(R.id.groupathon_list_item).setVisibility(View.GONE);
            view.findViewById(R.id.dummy_group_lbitem).setVisibility(View.VISIBLE);
            TextView dummyRankTV = view.findViewById(R.id.dummy_rank_tv);
            // The placeholder rank is the item's index, because no entry is available.
            dummyRankTV.setText(String.valueOf(item.getIndex()));
            // Fades from full opacity to 0.3 over 1000 ms and back, repeating until clearAnimation
            // runs when the row later receives an entry.
            Animation animation = new AlphaAnimation((float) 1, (float) 0.3);
            animation.setDuration((long) 1000);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            view.findViewById(R.id.dummy_group_lbitem).startAnimation(animation);
        }
    }

    /**
     * The event id comes from the static response when it is set, so it follows the most recent
     * getInstance call, and from the arguments otherwise. A new tracker is built and started each
     * time the view is created.
     */
    private void initializeLeaderBoard(@NonNull ViewGroup leaderBoard) {
        NewLeaderboardTracker newLeaderboardTracker = new NewLeaderboardTracker(
                getActivity(),
                AuthManager.getInstance().getCurrentLoggedInUser(),
                leaderBoard,
                R.layout.steps_countodnw_lb_list_item,
                LEADERBOARD_TYPE.STEPCOUNTDOWN,
                null,
                stepsCountdownEventResponse != null
                        ? stepsCountdownEventResponse.getId().toString()
                        : getArguments().getString(ARG_EVENT_ID),
                StepsCountdownLeaderboard.this
        );
        newLeaderboardTracker.start();
    }
}
