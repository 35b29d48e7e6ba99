/*
 * Shows the top three ranked entries of a walkathon as a scaled card that can be tapped.
 * getInstance keeps the walkathon, course length, spectator flag, scale and tap listener in static
 * fields, then returns a new fragment. onCreateView inflates the layout, binds the three rows and
 * the title, and wires the whole card to report CARD_TYPE_LEADERBOARD. It then gets the view
 * model, observes one LiveData per row and asks the view model to fill them from the stored
 * walkathon.
 */
package in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.leadeboard_card;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;
import in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.WalkathonCardSelectionListener;

public class LeaderBoardCardFragment extends Fragment {
    /**
     * These are static, so each getInstance call overwrites the values that every instance of this
     * fragment reads when its view is next created.
     */
    private static Walkathon walkathon;
    private static double walkathonDistance;
    private static boolean isSpectator;
    private static float viewScale;
    private static WalkathonCardSelectionListener walkathonCardSelectionListener;
    private TextView firstRowRankTv, secondRowRankTv, thirdRowRankTv;
    private TextView firstRowNameTv, secondRowNameTv, thirdRowNameTv;
    private TextView firstRowCompletionTv, secondRowCompletionTv, thirdRowCompletionTv;
    private TextView teamTitleTv;

    /**
     * Stores the arguments before constructing the fragment, because onCreateView reads them from
     * the static fields rather than from fragment arguments.
     */
    public static LeaderBoardCardFragment getInstance(@NonNull Walkathon walkathon, double walkathonDistanceInKilometers,
                                                      boolean isSpectator, float viewScale,
                                                      @NonNull WalkathonCardSelectionListener walkathonCardSelectionListener) {

        LeaderBoardCardFragment.walkathon = walkathon;
        LeaderBoardCardFragment.walkathonDistance = walkathonDistanceInKilometers;
        LeaderBoardCardFragment.isSpectator = isSpectator;
        LeaderBoardCardFragment.viewScale = viewScale;
        LeaderBoardCardFragment.walkathonCardSelectionListener = walkathonCardSelectionListener;
        return new LeaderBoardCardFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager attaches it.
        View view = inflater.inflate(R.layout.layout_leaderboard_card, container, false);
        initializeViews(view);
        initializeViewModel();
        return view;
    }

    private void initializeViews(@NonNull View view) {
        firstRowRankTv = view.findViewById(R.id.first_row_rank_tv);
        firstRowNameTv = view.findViewById(R.id.first_row_team_name_tv);
        firstRowCompletionTv = view.findViewById(R.id.first_row_completion_tv);

        secondRowRankTv = view.findViewById(R.id.second_row_rank_tv);
        secondRowNameTv = view.findViewById(R.id.second_row_team_name_tv);
        secondRowCompletionTv = view.findViewById(R.id.second_row_completion_tv);

        thirdRowRankTv = view.findViewById(R.id.third_row_rank_tv);
        thirdRowNameTv = view.findViewById(R.id.third_row_team_name_tv);
        thirdRowCompletionTv = view.findViewById(R.id.third_row_completion_tv);

        teamTitleTv = view.findViewById(R.id.team_title_tv);
        // The column header is set to the generic name string.
        teamTitleTv.setText(getString(R.string.name));

        // A tap anywhere on the card is reported, not only a tap on a row.
        view.setOnClickListener(v -> walkathonCardSelectionListener.onWalkathonCardSelected(
                WalkathonCardSelectionListener.WalkathonCardType.CARD_TYPE_LEADERBOARD));

        // Scaling happens after the views are bound, so the entire card, rows included, is resized
        // around its pivot.
        changeScaleOfTheView(view, viewScale);
    }

    private void initializeViewModel() {
        // The view model is scoped to this fragment, so it survives view recreation and is filled
        // again by handleData each time the view is created.
        LeaderBoardCardViewModel leaderBoardCardViewModel = ViewModelProviders.of(this).get(LeaderBoardCardViewModel.class);
        // Each row observes with the view's lifecycle owner, so the observers are removed when the
        // view is destroyed. The null check leaves the layout's text in place for a row whose
        // LiveData was never set.
        leaderBoardCardViewModel.getFirstIndividualLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                firstRowRankTv.setText(data.getFirst());
                firstRowNameTv.setText(data.getSecond());
                firstRowCompletionTv.setText(data.getThird());
            }
        });
        // Filled only when the leaderboard has at least two entries.
        leaderBoardCardViewModel.getSecondIndividualLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                secondRowRankTv.setText(data.getFirst());
                secondRowNameTv.setText(data.getSecond());
                secondRowCompletionTv.setText(data.getThird());

            }
        });
        // Filled only when the leaderboard has at least three entries.
        leaderBoardCardViewModel.getThirdIndividualLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                thirdRowRankTv.setText(data.getFirst());
                thirdRowNameTv.setText(data.getSecond());
                thirdRowCompletionTv.setText(data.getThird());
            }
        });
        // The spectator flag is passed through, but handleData does not use it.
        leaderBoardCardViewModel.handleData(walkathon, walkathonDistance, isSpectator);
    }

    private void changeScaleOfTheView(@NonNull View view, float scale) {
        // Scale 1.0 leaves the card at its natural size, and 0.5 shows it at half size in both
        // directions.
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
