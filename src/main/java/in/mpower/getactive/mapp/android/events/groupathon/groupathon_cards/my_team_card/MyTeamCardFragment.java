/*
 * Shows the current user's team card: team name and rank, total distance, completion, pending
 * distance, and a watermark while the user is in stealth mode. getInstance keeps its arguments in
 * static fields, so every instance shares them and the latest call wins. onCreateView binds the
 * views and then sets up a view model whose LiveData observers write formatted text into them.
 * onStealthStateChange swaps the stored groupathon and feeds it to the view model again.
 */
package in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.my_team_card;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.GroupathonCardSelectionListener;
import in.mpower.getactive.mapp.android.events.groupathon.my_team_details.StealthStateChangeListener;

/**
 * Fragment to display current users team and user specific(pending distance etc..) details
 * *NOTE*
 * This fragment can only be triggered after activity and the business layer team information datas have been populated (ex: after onCreate or OnStart of Activity)
 * Because it uses getInstance way of creation which fetches data after it has reached 'onCreateView' method
 */

public class MyTeamCardFragment extends Fragment implements StealthStateChangeListener {

    /**
     * Static, so all instances share it, and onCreateView reads whatever getInstance or
     * onStealthStateChange stored last.
     */
    private static Groupathon groupathon;
    /**
     * Applied to both axes of the root view, so 0.5 draws the card at half size.
     */
    private static float viewScale;
    private static GroupathonCardSelectionListener groupathonCardSelectionListener;

    private TextView myTeamNameAndRankTv;
    private TextView totalDistanceValueTv;
    private TextView trekCompletedValueTv;
    private TextView distancePendingValueTv;
    private TextView totalDistanceUnitView;
    private TextView distancePendingUnitView;
    private MyTeamCardViewModel myTeamCardViewModel;
    private ImageView stealthWaterMarkIv;

    /**
     * Stores the arguments in static fields instead of a Bundle and returns a bare fragment; the
     * values are read only in onCreateView, so they must still hold the wanted data then, matching
     * the class note.
     */
    public static MyTeamCardFragment getInstance(@NonNull Groupathon groupathon, float viewScale, @NonNull GroupathonCardSelectionListener groupathonCardSelectionListener) {
        MyTeamCardFragment.groupathon = groupathon;
        MyTeamCardFragment.viewScale = viewScale;
        MyTeamCardFragment.groupathonCardSelectionListener = groupathonCardSelectionListener;
        return new MyTeamCardFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.layout_my_team_card, container, false);
        // Views are bound first so every observer registered in initializeViewModel has non-null
        // fields to write into.
        initializeViews(rootView);
        initializeViewModel();
        return rootView;
    }

    @Override
    public void onStealthStateChange(@NonNull Groupathon groupathon) {
        // The stored value is replaced even before any view exists, so a later onCreateView starts
        // from the new state.
        MyTeamCardFragment.groupathon = groupathon;
        // Null until onCreateView has run; then only the stored groupathon changes.
        if (myTeamCardViewModel != null) {
            myTeamCardViewModel.handleData(MyTeamCardFragment.groupathon);
        }
    }

    /**
     * To find views from xml layout and assign click listeners
     *
     * @param rootView Root view of xml layout to find views from
     */
    private void initializeViews(@NonNull View rootView) {
        stealthWaterMarkIv = rootView.findViewById(R.id.stealth_watermark_iv);
        myTeamNameAndRankTv = rootView.findViewById(R.id.team_name_and_rank_tv);
        totalDistanceValueTv = rootView.findViewById(R.id.total_distance_value_tv);
        trekCompletedValueTv = rootView.findViewById(R.id.trek_completed_value_tv);
        distancePendingValueTv = rootView.findViewById(R.id.distance_pending_value_tv);
        totalDistanceUnitView = rootView.findViewById(R.id.total_distance_qualifier_tv);
        distancePendingUnitView = rootView.findViewById(R.id.distance_pending_qualifier_tv);
        rootView.setOnClickListener(view -> groupathonCardSelectionListener.onGroupathonCardSelected(GroupathonCardSelectionListener.GroupathonCardType.CARD_TYPE_MY_TEAM_INFO));
        changeScaleOfTheView(rootView, viewScale);
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so a recreated view gets the same view model while the fragment
        // lives.
        myTeamCardViewModel = ViewModelProviders.of(this).get(MyTeamCardViewModel.class);
        // Tied to the view lifecycle so observers stop with the view instead of piling up on old
        // views.
        myTeamCardViewModel.getRankLiveData().observe(getViewLifecycleOwner(), rank -> {
            if (rank != null) {
                // The rank replaces the whole label at text_32 size in the rank colour; the team
                // name observer appends, so the label reads rank then name only if the rank
                // arrives first.
                SpannableString spannableString = new SpannableString(rank);
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_32)), 0, rank.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.rank_text_color_in_my_team_card)), 0, rank.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                myTeamNameAndRankTv.setText(spannableString);
            }
        });
        myTeamCardViewModel.getTeamNameLiveData().observe(getViewLifecycleOwner(), teamName -> {
            if (teamName != null) {
                // Upper-cased and appended at text_24 in white; for rank "3" and name "eagles" the
                // label becomes "3EAGLES" in two sizes. Each emission appends rather than
                // replaces.
                teamName = teamName.toUpperCase();
                SpannableString spannableString = new SpannableString(teamName);
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_24)), 0, teamName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, teamName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                myTeamNameAndRankTv.append(spannableString);
            }
        });
        myTeamCardViewModel.getTotalDistanceLiveData().observe(getViewLifecycleOwner(), totalDistance -> {
            if (totalDistance != null) {
                totalDistanceValueTv.setText(totalDistance);
                // The leading space separates the unit from the value, e.g. "12.5" beside " km"
                // when getDistanceUnit returns km.
                totalDistanceUnitView.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        myTeamCardViewModel.getCompletionPercentageLiveData().observe(getViewLifecycleOwner(), completionPercentage -> {
            if (completionPercentage != null) {
                trekCompletedValueTv.setText(completionPercentage);
            }
        });
        myTeamCardViewModel.getDistancePendingLiveData().observe(getViewLifecycleOwner(), distancePending -> {
            if (distancePending != null) {
                distancePendingValueTv.setText(distancePending);
                distancePendingUnitView.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        myTeamCardViewModel.getUserInStealthModeLiveData().observe(getViewLifecycleOwner(), isUserOnStealthMode -> {
            if (isUserOnStealthMode != null) {
                // GONE, not INVISIBLE, so the hidden watermark takes no space.
                stealthWaterMarkIv.setVisibility(isUserOnStealthMode ? View.VISIBLE : View.GONE);
            }
        });
        // Runs last so the data is computed only after every observer is attached.
        myTeamCardViewModel.handleData(groupathon);
    }

    /**
     * Changing scale of a view
     *
     * @param view  View whose scale has to be changed
     * @param scale Scale to be applied
     */
    private void changeScaleOfTheView(@NonNull View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
