/*
 * Shows a lost average challenge: dates, target and achieved daily averages, badge name and two
 * circular progress bars, all read from the activity's shared BadgeChallengeViewModel. The
 * ViewModel is fetched and reloaded in onCreate. The view fields are looked up on each resume, and
 * an observer on challengeData then repaints them whenever the stored value changes.
 */
package in.mpower.getactive.mapp.android.events.badge.AvgBadgeChallenge;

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
import in.mpower.getactive.mapp.android.events.badge.CustomCircularProgress;

public class AvgChallengeFailedFragment extends Fragment {

    TextView startDate_Tv;
    TextView endDate_Tv;
    TextView targetAvg_Tv;
    TextView currentAvg_Tv;
    TextView badgeName_Tv;

    private CustomCircularProgress targetProgressBar;
    private CustomCircularProgress currentProgressBar;

    BadgeChallengeViewModel viewModel;

    public static AvgChallengeFailedFragment getInstance() {
        return new AvgChallengeFailedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reloading here stores the data again, which notifies any observers registered on
        // challengeData.
        initVM();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.avg_badge_challenge_failed_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are bound before the observer is registered because LiveData delivers its current
        // value to a new observer once the fragment is started, and updateView needs these fields
        // set.
        initView();
        listenForUpdate();
    }


    void initVM() {
        viewModel = ViewModelProviders.of(getActivity()).get(BadgeChallengeViewModel.class);
        viewModel.loadData();
    }


    void initView() {
        startDate_Tv = (TextView) getView().findViewById(R.id.start_date_value_tv);
        endDate_Tv = (TextView) getView().findViewById(R.id.end_date_value_tv);
        targetAvg_Tv = (TextView) getView().findViewById(R.id.taget_avg_value);
        currentAvg_Tv = (TextView) getView().findViewById(R.id.current_avg_value);
        badgeName_Tv = (TextView) getView().findViewById(R.id.badgeName_tv);
        targetProgressBar = (CustomCircularProgress) getView().findViewById(R.id.target_progress);
        currentProgressBar = (CustomCircularProgress) getView().findViewById(R.id.user_progress);
    }

    void listenForUpdate() {
        // Dropping earlier observers owned by this fragment keeps repeated resumes from stacking
        // several identical observers.
        viewModel.challengeData.removeObservers(this);
        viewModel.challengeData.observe(this,
                resp -> updateView());
    }

    /**
     * The changed value itself is not used. Each field is read again through the ViewModel
     * getters, which need a loaded value.
     */
    void updateView() {
        startDate_Tv.setText(viewModel.getStartDate());
        endDate_Tv.setText(viewModel.getEndDate());
        targetAvg_Tv.setText(viewModel.getDailyAvg());
        currentAvg_Tv.setText(viewModel.getCurrentAvgPerDay());
        badgeName_Tv.setText(viewModel.getName());
        targetProgressBar.setProgress(viewModel.getTargetPercent());
        currentProgressBar.setProgress(viewModel.getCompletedPercent());

    }

}
