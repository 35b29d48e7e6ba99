/*
 * Shows the top three of a leaderboard (names, ranks and steps) and reports a tap anywhere on its
 * view to the host activity. newInstance stores the LeaderboardResponse in a field. onCreateView
 * inflates the layout, sets the tap listener and calls initViewModel. That method passes the
 * response to the view model, runs processData, then registers nine observers, each writing one
 * TextView. onAttach requires the host to implement the listener interface, and onDetach clears
 * the reference.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.stepsCountdown.viewmodel.StepsCountdownLeaderboardFragmentViewModel;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;

/**
 * A Fragment showing the top of the leaderboard in the steps countdown activities.
 * Activities that create an instance of this fragment must implement
 * the {@link OnStepsCountdownLeaderboardFragmentInteractionListener} interface.
 */
public class StepsCountdownLeaderboardFragment extends Fragment {


    /**
     * Host activity, set in onAttach and cleared in onDetach; it receives taps on the root view.
     */
    private OnStepsCountdownLeaderboardFragmentInteractionListener mListener;

    /**
     * Root view inflated in onCreateView; every observer looks up its TextView here, so it must be
     * assigned before initViewModel runs.
     */
    private View view;
    private StepsCountdownLeaderboardFragmentViewModel viewmodel;
    /**
     * Set only by newInstance and not kept in the arguments, so an instance built with the empty
     * constructor holds null here.
     */
    private LeaderboardResponse leaderboardResponse;

    public StepsCountdownLeaderboardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StepsCountdownLeaderboardFragment.
     */
    public static StepsCountdownLeaderboardFragment newInstance(LeaderboardResponse leaderboardResponse) {
        // The response is stored directly on the instance rather than in a Bundle.
        StepsCountdownLeaderboardFragment fragment = new StepsCountdownLeaderboardFragment();
        fragment.leaderboardResponse = leaderboardResponse;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The response is set before processData so that processing uses it. Observers registered
     * afterwards still get the latest value, because LiveData delivers its current value to a new
     * observer once the fragment's lifecycle is active.
     */
    private void initViewModel() {
        viewmodel = ViewModelProviders.of(this).get(StepsCountdownLeaderboardFragmentViewModel.class);
        viewmodel.setLeaderboardResponse(leaderboardResponse);
        viewmodel.processData();

        // Each observer ignores values that Assert.isValid rejects, leaving the layout's existing
        // text. Names pass through CommonUtil.getFormattedUserName, while ranks and steps are
        // shown exactly as the view model supplies them.
        viewmodel.getFirstRankNameMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.first_name_steps_countdown_leaderboard))
                        .setText(CommonUtil.getFormattedUserName(s));
        });

        viewmodel.getSecondRankNameMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.second_name_steps_countdown_leaderboard))
                        .setText(CommonUtil.getFormattedUserName(s));
        });

        viewmodel.getThirdRankNameMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.third_name_steps_countdown_leaderboard))
                        .setText(CommonUtil.getFormattedUserName(s));
        });

        viewmodel.getFirstRankMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.steps_coundown_rank_num_1))
                        .setText(s);
        });

        viewmodel.getSecondRankMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.steps_coundown_rank_num_2))
                        .setText(s);
        });

        viewmodel.getThirdRankMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.steps_coundown_rank_num_3))
                        .setText(s);
        });

        viewmodel.getFirstRankStepsMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.first_rank_steps_countdown_leaderboard))
                        .setText(s);
        });

        viewmodel.getSecondRankStepsMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.second_rank_steps_countdown_leaderboard))
                        .setText(s);
        });

        viewmodel.getThirdRankStepsMutableLiveData().observe(this, s -> {
            if (Assert.isValid(s))
                ((TextView) view.findViewById(R.id.third_rank_steps_countdown_leaderboard))
                        .setText(s);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_steps_countdown_leaderboard, container, false);
        // The whole root view is the tap target; the host's pressLeaderboardButton opens the full
        // leaderboard.
        view.setOnClickListener(v -> mListener.pressLeaderboardButton());
        initViewModel();
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host lacks the interface, so the tap listener can
        // rely on mListener being set while the fragment is attached.
        if (context instanceof OnStepsCountdownLeaderboardFragmentInteractionListener) {
            mListener = (OnStepsCountdownLeaderboardFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnStepsCountdownLeaderboardFragmentInteractionListener {
        /**
         * Called on a tap on the fragment's view; both activities respond by showing the full
         * StepsCountdownLeaderboard.
         */
        void pressLeaderboardButton();
    }
}
