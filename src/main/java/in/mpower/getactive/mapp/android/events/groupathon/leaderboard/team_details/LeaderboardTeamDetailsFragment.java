/*
 * Builds the team details screen: it inflates the layout, binds the views, then observes the
 * LeaderboardTeamDetailsViewModel LiveData and starts loading with the item decoded from the
 * arguments. Team figures arrive as ready-made strings and numbers, which the observers write into
 * the views. Member rows are inflated one per member and appended to a LinearLayout, ranked by
 * list order. The loader and no-internet views are hidden or shown by the members and no-internet
 * observers.
 */
package in.mpower.getactive.mapp.android.events.groupathon.leaderboard.team_details;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.JGroupTrekData;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.DualToneProgressBarWithSecondaryProgressMarker;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress;
import in.mpower.getactive.mapp.android.events.groupathon.leaderboard.LeaderboardItemSelectedData;

import java.util.List;

/**
 * Shows one team's rank, name, distance figures and member rows. The selected item lives in the
 * fragment's arguments as JSON, so each instance loads its own item, also when the system
 * recreates it.
 */
public class LeaderboardTeamDetailsFragment extends Fragment {
    /**
     * The Bundle key under which getInstance stores the selected item as JSON and
     * initializeViewModel reads it back.
     */
    private static final String ARG_SELECTED_ITEM = "leaderboard_item_selected_data";

    /**
     * Shows both values: the rank observer replaces its text, and the team name observer appends
     * to it.
     */
    private TextView teamNameAndRankTv;
    private TextView totalDistanceValueTv;
    private TextView trekCompletedValueTv;
    private TextView distancePendingValueTv;
    /**
     * These views hold the distance unit suffix next to their value views.
     */
    private TextView totalDistanceUnitView;
    private TextView distancePendingUnitView;
    private TextView noInternetTv;
    private ProgressBar memberDataLoaderPb;
    private TextView totalDistanceValueForProgressBarTv;
    private DualToneProgressBarWithSecondaryProgressMarker teamProgressDtpb;
    private LinearLayout otherTeamDetailsContainerLl;

    /**
     * Stores the item in the arguments, which onCreateView hands to the ViewModel.
     */
    public static LeaderboardTeamDetailsFragment getInstance(@NonNull LeaderboardItemSelectedData data) {
        LeaderboardTeamDetailsFragment fragment = new LeaderboardTeamDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_ITEM, new Gson().toJson(data));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Views are bound before the ViewModel is set up, because the observers write into these
     * fields.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_other_team_details, container, false);

        initializeViews(rootView);
        initializeViewModel();

        return rootView;
    }

    private void initializeViews(@NonNull View container) {
        teamNameAndRankTv = container.findViewById(R.id.team_name_and_rank_tv);
        totalDistanceValueTv = container.findViewById(R.id.total_distance_value_tv);
        trekCompletedValueTv = container.findViewById(R.id.trek_completed_value_tv);
        distancePendingValueTv = container.findViewById(R.id.distance_pending_value_tv);
        noInternetTv = container.findViewById(R.id.no_internet_tv);
        memberDataLoaderPb = container.findViewById(R.id.member_data_loader_pb);
        totalDistanceValueForProgressBarTv = container.findViewById(R.id.total_distance_value_for_progressbar_tv);
        teamProgressDtpb = container.findViewById(R.id.team_progress_dtpb);
        otherTeamDetailsContainerLl = container.findViewById(R.id.other_team_details_container_ll);
        totalDistanceUnitView = container.findViewById(R.id.total_distance_qualifier_tv);
        distancePendingUnitView = container.findViewById(R.id.distance_pending_qualifier_tv);

        ImageView backIv = container.findViewById(R.id.back_iv);
        // The back icon forwards to the activity's back handling.
        backIv.setOnClickListener(v -> getActivity().onBackPressed());
    }

    private void initializeViewModel() {
        // ViewModelProviders.of(this) scopes the ViewModel to this fragment. Observers use the
        // view lifecycle owner, so they stop when the view is destroyed and are registered again
        // for the next view.
        LeaderboardTeamDetailsViewModel viewModel = ViewModelProviders.of(this).get(LeaderboardTeamDetailsViewModel.class);
        // The rank is set with setText and the name is appended afterwards. The combined text
        // reads rank then name only if this observer runs first, so it is registered before the
        // name observer, and showTeamData sets the rank first.
        viewModel.getRankLiveData().observe(getViewLifecycleOwner(), rankValueString -> {
            if (rankValueString != null) {
                SpannableString spannableString = new SpannableString(rankValueString);
                // The rank uses the larger text_32 size and the name the text_24 size. Each span
                // covers its whole string.
                int textSize = getResources().getDimensionPixelSize(R.dimen.text_32);
                spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0,
                        rankValueString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                teamNameAndRankTv.setText(spannableString);
            }
        });
        viewModel.getTeamNameLiveData().observe(getViewLifecycleOwner(), teamNameString -> {
            if (teamNameString != null) {
                String formattedName = teamNameString.toUpperCase();
                SpannableString spannableString = new SpannableString(formattedName);

                int textSize = getResources().getDimensionPixelSize(R.dimen.text_24);
                spannableString.setSpan(new AbsoluteSizeSpan(textSize), 0,
                        formattedName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                teamNameAndRankTv.append(spannableString);
            }
        });
        viewModel.getTotalDistanceLiveData().observe(getViewLifecycleOwner(), distanceString -> {
            if (distanceString != null) {
                totalDistanceValueTv.setText(distanceString);
                // The progress bar label carries the unit inline, while the main value shows it in
                // a separate view.
                totalDistanceValueForProgressBarTv.setText(String.format("%s %s", distanceString, UnitSystemUtils.getDistanceUnit()));
                totalDistanceUnitView.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        viewModel.getTrekCompletedLiveData().observe(getViewLifecycleOwner(), trekCompletedPercentageString -> {
            if (trekCompletedPercentageString != null) {
                trekCompletedValueTv.setText(trekCompletedPercentageString);
            }
        });
        viewModel.getDistancePendingLiveData().observe(getViewLifecycleOwner(), distancePendingString -> {
            if (distancePendingString != null) {
                distancePendingValueTv.setText(distancePendingString);
                distancePendingUnitView.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        viewModel.getTeamProgressLiveData().observe(getViewLifecycleOwner(), teamProgress -> {
            if (teamProgress != null) {
                teamProgressDtpb.setProgress(teamProgress);
            }
        });
        viewModel.getSecondaryProgressLiveData().observe(getViewLifecycleOwner(), secondaryProgressData -> {
            if (secondaryProgressData != null) {
                // first tells whether the secondary marker should appear. Only then is second, the
                // viewer's own team distance, applied as secondary progress.
                if (secondaryProgressData.first) {
                    teamProgressDtpb.setSecondaryProgress(secondaryProgressData.second);
                    teamProgressDtpb.showSecondaryProgressMarker(true);
                } else {
                    teamProgressDtpb.showSecondaryProgressMarker(false);
                }
            }
        });
        // A member list ends loading: the loader and any no-internet message are hidden.
        viewModel.getGroupMembersLiveData().observe(getViewLifecycleOwner(), groupMembersList -> {
            if (groupMembersList != null) {
                memberDataLoaderPb.setVisibility(View.GONE);
                noInternetTv.setVisibility(View.GONE);
                populateMembersDataInView(groupMembersList);
            }
        });
        // Only a true value shows the message. The same flag is set both when offline and when the
        // member fetch fails.
        viewModel.getNoInternetLiveData().observe(getViewLifecycleOwner(), noInternetBoolean -> {
            if (noInternetBoolean != null && noInternetBoolean) {
                memberDataLoaderPb.setVisibility(View.GONE);
                noInternetTv.setVisibility(View.VISIBLE);
            }
        });

        // This runs on every onCreateView, so each new view recomputes the team figures and
        // fetches the members again. The arguments are always set by getInstance.
        viewModel.loadData(new Gson().fromJson(getArguments().getString(ARG_SELECTED_ITEM), LeaderboardItemSelectedData.class));
    }

    /**
     * Ranks start at 1 and follow list order, which the repository sorts by distance, highest
     * first. Every row except the last shows a divider; with 3 members, rows 1 and 2 show one and
     * row 3 does not. Rows are appended without clearing the container.
     */
    private void populateMembersDataInView(@NonNull List<JGroupTrekData.JUserGroup.GroupMember> groupMembersList) {
        int rank = 1;
        for (JGroupTrekData.JUserGroup.GroupMember eachMember : groupMembersList) {
            otherTeamDetailsContainerLl.addView(populateAndAddSingleMemberRowToTheView(eachMember, rank, rank != groupMembersList.size()));
            rank++;
        }
    }

    private View populateAndAddSingleMemberRowToTheView(
            @NonNull JGroupTrekData.JUserGroup.GroupMember groupMember, int groupMemberRank, boolean showDivider) {
        // Passing the container supplies layout params, and attachToRoot is false because the
        // caller adds the row itself.
        View rowView = getLayoutInflater().inflate(R.layout.layout_leaderboard_team_member_details_row, otherTeamDetailsContainerLl, false);

        TextView rankTv = rowView.findViewById(R.id.person_rank_tv);
        TextView nameTv = rowView.findViewById(R.id.person_name_tv);
        TextView completedValueTv = rowView.findViewById(R.id.completion_value_tv);
        SingleToneProgressBarWithPositionMarkerAndSecondaryProgress stpb = rowView.findViewById(R.id.completion_progress_stpb);
        View dividerView = rowView.findViewById(R.id.team_card_data_divider);

        rankTv.setText(String.valueOf(groupMemberRank));
        nameTv.setText(CommonUtil.getFormattedUserName(groupMember.getName()));
        // The cast drops any fraction, so 67.9 becomes 67, and the same integer feeds both the
        // label and the bar.
        int completionPercentage = (int) groupMember.getContributionPercentage();
        // %% prints a literal percent sign, giving for example "67% completed".
        completedValueTv.setText(String.format("%s%% completed", completionPercentage));
        stpb.setProgress(completionPercentage);
        stpb.showMarker(false);

        if (showDivider) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the divider's space, so the last row stays the same
            // height as the others.
            dividerView.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }
}
