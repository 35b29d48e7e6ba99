/*
 * Shows one leaderboard card with up to three ranked team rows. getInstance packs its inputs into
 * arguments and stores the listener in a static field; onCreate falls back to the activity's
 * GroupathonDisplayViewModel when that field is empty. Each time the view is created, the rows are
 * bound, a fragment-scoped LeaderBoardCardViewModel is observed for the three rows, and the
 * groupathon is read back from the arguments and handed to it. A tap on the card reports
 * CARD_TYPE_LEADERBOARD to the listener.
 */
package in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.leadeboard_card;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.GroupathonDisplayViewModel;
import in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.GroupathonCardSelectionListener;

public class LeaderBoardCardFragment extends Fragment {

    /**
     * getInstance keeps the groupathon (as JSON), distance, spectator flag and scale in the
     * fragment's arguments, so each card shows its own values, also when the system recreates it.
     */
    private static final String ARG_GROUPATHON = "groupathon";
    private static final String ARG_GROUPATHON_DISTANCE = "groupathon_distance";
    private static final String ARG_IS_SPECTATOR = "is_spectator";
    private static final String ARG_VIEW_SCALE = "view_scale";
    /**
     * Shared by every instance. getInstance is always given the host's GroupathonDisplayViewModel,
     * which onCreate takes again when a card is recreated in a new process.
     */
    private static GroupathonCardSelectionListener groupathonCardSelectionListener;
    private TextView firstRowRankTv;
    private TextView firstRowTeamNameTv;
    private TextView firstRowCompletionTv;
    private TextView secondRowRankTv;
    private TextView secondRowTeamNameTv;
    private TextView secondRowCompletionTv;
    private TextView thirdRowRankTv;
    private TextView thirdRowTeamNameTv;
    private TextView thirdRowCompletionTv;

    @NonNull
    public static LeaderBoardCardFragment getInstance(@NonNull Groupathon groupathon, double groupathonDistance, boolean isSpectator, float viewScale, @NonNull GroupathonCardSelectionListener groupathonCardSelectionListener) {
        // The static field is overwritten on every call, so all live cards report to the listener
        // passed in last.
        LeaderBoardCardFragment.groupathonCardSelectionListener = groupathonCardSelectionListener;
        LeaderBoardCardFragment fragment = new LeaderBoardCardFragment();
        Bundle args = new Bundle();
        // Serialised with Gson so it fits in a Bundle; the card later works on a deserialised
        // copy, not on the caller's object.
        args.putString(ARG_GROUPATHON, new Gson().toJson(groupathon));
        args.putDouble(ARG_GROUPATHON_DISTANCE, groupathonDistance);
        args.putBoolean(ARG_IS_SPECTATOR, isSpectator);
        args.putFloat(ARG_VIEW_SCALE, viewScale);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == groupathonCardSelectionListener) {
            // This assignment compiles because GroupathonDisplayViewModel implements the listener.
            // Scoping it to the activity gives every card in that activity the same instance.
            groupathonCardSelectionListener = ViewModelProviders.of(getActivity()).get(GroupathonDisplayViewModel.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_leaderboard_card, container, false);
        // Views are bound first because the observer callbacks registered next write into these
        // TextViews.
        initializeViews(view);
        initializeViewModel();
        return view;
    }

    private void initializeViews(@NonNull View view) {
        firstRowRankTv = view.findViewById(R.id.first_row_rank_tv);
        firstRowTeamNameTv = view.findViewById(R.id.first_row_team_name_tv);
        firstRowCompletionTv = view.findViewById(R.id.first_row_completion_tv);
        secondRowRankTv = view.findViewById(R.id.second_row_rank_tv);
        secondRowTeamNameTv = view.findViewById(R.id.second_row_team_name_tv);
        secondRowCompletionTv = view.findViewById(R.id.second_row_completion_tv);
        thirdRowRankTv = view.findViewById(R.id.third_row_rank_tv);
        thirdRowTeamNameTv = view.findViewById(R.id.third_row_team_name_tv);
        thirdRowCompletionTv = view.findViewById(R.id.third_row_completion_tv);
        // The click target is the card's root view, so a tap that no child consumes selects the
        // leaderboard card.
        view.setOnClickListener(view1 -> groupathonCardSelectionListener.onGroupathonCardSelected(GroupathonCardSelectionListener.GroupathonCardType.CARD_TYPE_LEADERBOARD));
        // A missing scale key reads as 0f, which would scale the card to nothing.
        changeScaleOfTheView(view, getArguments().getFloat(ARG_VIEW_SCALE));
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the model and its LiveData survive configuration changes but
        // are not shared with other cards.
        final LeaderBoardCardViewModel viewModel = ViewModelProviders.of(this).get(LeaderBoardCardViewModel.class);
        // Observers are bound to the view lifecycle, so they are removed when the view is
        // destroyed and registering again after recreation does not stack duplicates.
        viewModel.getFirstTeamDetailsLiveData().observe(getViewLifecycleOwner(), firstRowStringTriplet -> {
            // The null check keeps the row's current text if a null value is ever delivered.
            if (firstRowStringTriplet != null) {
                firstRowRankTv.setText(firstRowStringTriplet.getFirst());
                firstRowTeamNameTv.setText(firstRowStringTriplet.getSecond());
                firstRowCompletionTv.setText(firstRowStringTriplet.getThird());
            }
        });
        viewModel.getSecondTeamDetailsLiveData().observe(getViewLifecycleOwner(), secondRowStringTriplet -> {
            if (secondRowStringTriplet != null) {
                secondRowRankTv.setText(secondRowStringTriplet.getFirst());
                secondRowTeamNameTv.setText(secondRowStringTriplet.getSecond());
                secondRowCompletionTv.setText(secondRowStringTriplet.getThird());
            }
        });
        viewModel.getThirdTeamDetailsLiveData().observe(getViewLifecycleOwner(), thirdRowStringTriplet -> {
            if (thirdRowStringTriplet != null) {
                thirdRowRankTv.setText(thirdRowStringTriplet.getFirst());
                thirdRowTeamNameTv.setText(thirdRowStringTriplet.getSecond());
                thirdRowCompletionTv.setText(thirdRowStringTriplet.getThird());
            }
        });
        // handleData runs on every view creation, so a recreated view is refilled from the
        // arguments rather than relying on earlier state.
        Bundle args = getArguments();
        viewModel.handleData(new Gson().fromJson(args.getString(ARG_GROUPATHON), Groupathon.class),
                args.getDouble(ARG_GROUPATHON_DISTANCE), args.getBoolean(ARG_IS_SPECTATOR));
    }

    private void changeScaleOfTheView(@NonNull View view, float scale) {
        // Scaling is visual only: it pivots around the view centre by default and leaves the
        // measured and laid-out size unchanged.
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
