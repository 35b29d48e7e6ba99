/*
 * Shows the details of one leaderboard row: rank with name, total route distance, completion
 * percentage, distance still pending, and a progress bar that can carry a second marker for the
 * viewer's own team. getInstance stores the selected row as JSON in the arguments. onCreateView
 * first looks up the views and then wires them to LeaderboardUserDetailsViewModel, which turns the
 * row into display strings and progress values. Each LiveData has its own observer that writes one
 * part of the screen. The last step passes the restored row to the view model's loadData, so every
 * observer is attached before any value is produced.
 */
package in.mpower.getactive.mapp.android.events.walkathon.leaderboard.team_details;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.DualToneProgressBarWithSecondaryProgressMarker;
import in.mpower.getactive.mapp.android.events.walkathon.leaderboard.LeaderboardItemSelectedData;

public class LeaderboardUserDetailsFragment extends Fragment {
    /**
     * getInstance keeps the selected row in the fragment's arguments as JSON and onCreateView
     * reads it back, so each instance shows its own row, also when the system recreates it.
     */
    private static final String ARG_SELECTED_ITEM = "leaderboard_item_selected_data";

    /**
     * Holds the rank set by one observer with the name appended after it by another, at two text
     * sizes.
     */
    private TextView teamNameAndRankTv;
    private TextView totalDistanceValueTv;
    private TextView totalDistanceUnit;
    private TextView trekCompletedValueTv;
    private TextView distancePendingValueTv;
    private TextView distancePendingUnit;
    private TextView totalDistanceValueForProgressBarTv;
    private ProgressBar memberDataLoaderPb;

    /**
     * Shows the row's completion as primary progress, and the viewer's team position as a
     * secondary marker when that applies.
     */
    private DualToneProgressBarWithSecondaryProgressMarker teamProgressDtpb;

    public static LeaderboardUserDetailsFragment getInstance(@NonNull LeaderboardItemSelectedData leaderboardItemSelectedData) {
        LeaderboardUserDetailsFragment fragment = new LeaderboardUserDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_ITEM, new Gson().toJson(leaderboardItemSelectedData));
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View teamDtls = inflater.inflate(R.layout.layout_other_team_details, container, false);
        // The views must be looked up before the observers are attached, because every observer
        // writes into these fields.
        initializeViews(teamDtls);
        initializeViewModel();
        return teamDtls;
    }

    private void initializeViews(@NonNull View teamDtls) {
        teamNameAndRankTv = teamDtls.findViewById(R.id.team_name_and_rank_tv);
        totalDistanceValueTv = teamDtls.findViewById(R.id.total_distance_value_tv);
        totalDistanceUnit = teamDtls.findViewById(R.id.total_distance_qualifier_tv);
        trekCompletedValueTv = teamDtls.findViewById(R.id.trek_completed_value_tv);
        distancePendingValueTv = teamDtls.findViewById(R.id.distance_pending_value_tv);
        distancePendingUnit = teamDtls.findViewById(R.id.distance_pending_qualifier_tv);
        memberDataLoaderPb = teamDtls.findViewById(R.id.member_data_loader_pb);
        totalDistanceValueForProgressBarTv = teamDtls.findViewById(R.id.total_distance_value_for_progressbar_tv);
        teamProgressDtpb = teamDtls.findViewById(R.id.team_progress_dtpb);

        ((TextView) teamDtls.findViewById(R.id.rank_title_tv)).setVisibility(View.GONE);
        ((TextView) teamDtls.findViewById(R.id.team_title_tv)).setVisibility(View.GONE);
        ((TextView) teamDtls.findViewById(R.id.completion_title_tv)).setVisibility(View.GONE);
        teamDtls.findViewById(R.id.other_team_details_data_title_divider).setVisibility(View.GONE);

        // The loader starts hidden, since all values come from the arguments.
        memberDataLoaderPb.setVisibility(View.GONE);

        teamDtls.findViewById(R.id.back_iv).setOnClickListener((view) -> getActivity().onBackPressed());
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the same view model instance is returned when the view is
        // created again.
        LeaderboardUserDetailsViewModel leaderboardUserDetailsViewModel = ViewModelProviders.of(this).get(LeaderboardUserDetailsViewModel.class);
        // The owner here is the fragment rather than its view, so observers added by an earlier
        // onCreateView would still be registered. Removing them first keeps each LiveData at one
        // observer per fragment.
        leaderboardUserDetailsViewModel.getRankLiveData().removeObservers(this);
        leaderboardUserDetailsViewModel.getNameLiveData().removeObservers(this);
        leaderboardUserDetailsViewModel.getTotalDistanceLiveData().removeObservers(this);
        leaderboardUserDetailsViewModel.getTrekCompletedLiveData().removeObservers(this);
        leaderboardUserDetailsViewModel.getDistancePendingLiveData().removeObservers(this);
        leaderboardUserDetailsViewModel.getTeamProgressLiveData().removeObservers(this);
        leaderboardUserDetailsViewModel.getSecondaryProgressLiveData().removeObservers(this);
        // setText replaces the header, which clears any name appended by an earlier delivery, so
        // the text is rebuilt from the rank each time.
        leaderboardUserDetailsViewModel.getRankLiveData().observe(this, (rankStr) -> {
            SpannableString rankSpan;
            if (rankStr != null) {
                rankSpan = new SpannableString(rankStr);
                rankSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_32)), 0, rankStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                teamNameAndRankTv.setText(rankSpan);
            }
        });
        // The name is appended after the current header text. It follows the rank only because the
        // rank is set first in the view model and its observer is registered first. A name such as
        // "Team a" shows as "TEAM A" at the smaller size.
        leaderboardUserDetailsViewModel.getNameLiveData().observe(this, (nameStr) -> {
            SpannableString nameSpan;
            if (nameStr != null) {
                nameStr = nameStr.toUpperCase();
                nameSpan = new SpannableString(nameStr);
                nameSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_24)), 0, nameStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                teamNameAndRankTv.append(nameSpan);
            }
        });
        leaderboardUserDetailsViewModel.getTotalDistanceLiveData().observe(this, (totalDistanceStr) -> {
            if (totalDistanceStr != null) {
                totalDistanceValueTv.setText(totalDistanceStr);
                // The progress-bar label carries the unit inline, for example "10 km" if
                // distanceToString gives "10" and the unit is km, while the main value has its
                // unit in a separate view.
                totalDistanceValueForProgressBarTv.setText(String.format("%s %s", totalDistanceStr, UnitSystemUtils.getDistanceUnit()));
                totalDistanceUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        leaderboardUserDetailsViewModel.getTrekCompletedLiveData().observe(this, (trekCompletedStr) -> {
            if (trekCompletedStr != null) {
                trekCompletedValueTv.setText(trekCompletedStr);
            }
        });
        leaderboardUserDetailsViewModel.getDistancePendingLiveData().observe(this, (distancePendingStr) -> {
            if (distancePendingStr != null) {
                distancePendingValueTv.setText(distancePendingStr);
                distancePendingUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        leaderboardUserDetailsViewModel.getTeamProgressLiveData().observe(this, (teamProgress) -> {
            if (teamProgress != null) {
                teamProgressDtpb.setProgress(teamProgress);
            }
        });
        // first decides whether the marker is shown and second is its position. When first is
        // false the marker is hidden and the earlier secondary progress is left as it was.
        leaderboardUserDetailsViewModel.getSecondaryProgressLiveData().observe(this,
                (secondaryProgressPair) -> {
                    if (secondaryProgressPair != null) {
                        if (secondaryProgressPair.first) {
                            teamProgressDtpb.setSecondaryProgress(secondaryProgressPair.second);
                            teamProgressDtpb.showSecondaryProgressMarker(true);
                        } else {
                            teamProgressDtpb.showSecondaryProgressMarker(false);
                        }
                    }
                });
        // The row is read back from the arguments set by getInstance, and it comes last so every
        // observer above is already attached.
        leaderboardUserDetailsViewModel.loadData(new Gson().fromJson(getArguments().getString(ARG_SELECTED_ITEM), LeaderboardItemSelectedData.class));
    }

}
