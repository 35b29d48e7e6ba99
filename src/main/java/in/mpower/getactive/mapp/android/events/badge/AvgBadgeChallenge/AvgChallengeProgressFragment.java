/*
 * Shows an average challenge that is still running: dates, days elapsed and remaining, target and
 * achieved daily averages, and two circular progress bars. One bar shows the time-based target and
 * the other shows the user's completion. It shares the activity-scoped BadgeChallengeViewModel,
 * reloads it in onCreate, binds views on each resume and repaints through an observer on
 * challengeData.
 */
package in.mpower.getactive.mapp.android.events.badge.AvgBadgeChallenge;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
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

public class AvgChallengeProgressFragment extends Fragment {

    TextView startDate_Tv;
    TextView endDate_Tv;
    TextView daysCompleted_Tv;
    TextView daysRemaining_Tv;
    TextView targetAvg_Tv;
    TextView currentAvg_Tv;

    CustomCircularProgress targetProgressBar;
    CustomCircularProgress currentProgressBar;

    BadgeChallengeViewModel viewModel;

    public static AvgChallengeProgressFragment getInstance() {
        return new AvgChallengeProgressFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is tied to the hosting activity, so this reload updates the same value the
        // activity used to pick this fragment.
        initVM();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.avg_badge_challenge_progress_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters here. The observer can fire as soon as it is added while the fragment is
        // resumed, and updateView writes to the fields set in initView.
        initView();
        listenForUpdate();
    }


    void initVM() {
        viewModel = ViewModelProviders.of(getActivity()).get(BadgeChallengeViewModel.class);
        viewModel.loadData();
    }

    void listenForUpdate(){
        // Removing this fragment's earlier observers first stops each resume from adding another
        // one.
        viewModel.challengeData.removeObservers(this);
        viewModel.challengeData.observe(this
                ,resp -> {
                   // A null value is skipped, since every getter that updateView calls
                   // dereferences the stored value.
                   if(resp != null) updateView();
                }
        );
    }

    void initView(){
        startDate_Tv  = (TextView) getView().findViewById(R.id.start_date_value_tv);
        endDate_Tv = (TextView) getView().findViewById(R.id.end_date_value_tv);
        daysCompleted_Tv = (TextView) getView().findViewById(R.id.days_completed_value);
        daysRemaining_Tv = (TextView) getView().findViewById(R.id.days_remaining_value);
        targetAvg_Tv = (TextView) getView().findViewById(R.id.taget_avg_value);
        currentAvg_Tv = (TextView) getView().findViewById(R.id.current_avg_value);
        targetProgressBar = (CustomCircularProgress) getView().findViewById(R.id.target_progress);
        currentProgressBar = (CustomCircularProgress) getView().findViewById(R.id.user_progress);
    }

    void updateView(){
        startDate_Tv.setText(viewModel.getStartDate());
        endDate_Tv.setText(viewModel.getEndDate());
        daysCompleted_Tv.setText(viewModel.getDaysCompleted());
        daysRemaining_Tv.setText(viewModel.getDaysRemaining());
        targetAvg_Tv.setText(viewModel.getDailyAvg());
        currentAvg_Tv.setText(viewModel.getCurrentAvgPerDay());
        // The user bar gets a white background before both bars receive their percentages.
        currentProgressBar.setBackgroundColor(Color.WHITE);
        // The target percentage is worked out from elapsed days, while the completed percentage
        // comes straight from the challenge progress.
        targetProgressBar.setProgress(viewModel.getTargetPercent());
        currentProgressBar.setProgress(viewModel.getCompletedPercent());
    }
}
