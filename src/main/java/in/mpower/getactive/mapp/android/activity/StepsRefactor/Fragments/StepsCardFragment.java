/*
 * Shows a card-sized summary of steps, calories, distance and goal progress, bound to the LiveData
 * streams of a StepsCardDataViewModel. The goal status picks one coloured background for all three
 * metric icons. The achieved fraction and colour drive a FitChart ring. A tap anywhere on the card
 * opens StepsDataActivity. The size of the card comes from a scale factor that getInstance stores
 * in a static field, and that field is read when the view is created.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.Fragments;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.StepsDataActivity;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.UserGoalStatus;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel.StepsCardDataViewModel;
import in.mpower.getactive.mapp.android.common.views.curveanimatedprogress.FitChart;

public class StepsCardFragment extends Fragment {
    private TextView stepsTakenTv;
    private TextView caloriesTv;
    private TextView distanceTv;
    private TextView percentCompletedTv;
    private ImageView ivStepsTaken,ivCalories,ivDistance;
    private FitChart fitChart;
    StepsCardDataViewModel viewModel;
    /**
     * Being static, this value is shared by all instances: the last getInstance call sets the
     * scale for every card whose view is created after it. It is not stored in the fragment's
     * arguments, so a recreated fragment uses whatever the field holds then, starting at 1.
     */
    private static float scale = 1f;

    public static StepsCardFragment getInstance(float scaleFactor){
        scale = scaleFactor;
        return new StepsCardFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_activity_item, container, false);
        initialiseView(view);
        initViewModel();
        return view;
    }

    void initialiseView(View view) {
        stepsTakenTv = view.findViewById(R.id.tvStepsTaken);
        caloriesTv = view.findViewById(R.id.tvCalories);
        distanceTv = view.findViewById(R.id.tvDistanceCovered);
        fitChart = view.findViewById(R.id.fitChart);
        percentCompletedTv = view.findViewById(R.id.tvProgressNew);
        ivStepsTaken=view.findViewById(R.id.ivStepsTaken);
        ivCalories=view.findViewById(R.id.ivCaleroiesBurnt);
        ivDistance=view.findViewById(R.id.ivDistanceCovered);
        // View pivots default to the centre, so a factor of 0.8 shrinks the card to 80% around its
        // middle, inside its unchanged layout bounds.
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStepsActivity();
            }
        });
    }

    private void startStepsActivity() {
        Activity currentActivity = getActivity();
        // getActivity returns null once the fragment is detached, so a tap in that state is
        // ignored.
        if(currentActivity != null){
            Intent stepsActivity = new Intent(currentActivity, StepsDataActivity.class);
            currentActivity.startActivity(stepsActivity);
        }
    }

    void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(StepsCardDataViewModel.class);
        viewModel.getTotalStepsMutableLiveData().observe(getViewLifecycleOwner(), totalSteps -> {
            if(totalSteps != null) stepsTakenTv.setText(totalSteps);
        });
        viewModel.getTotalCaloriesMutableLiveData().observe(getViewLifecycleOwner(), totalCalories -> {
            if(totalCalories != null) caloriesTv.setText(totalCalories);
        });
        viewModel.getTotalDistanceMutableLiveData().observe(getViewLifecycleOwner(), totalDistance -> {
            if(totalDistance != null) distanceTv.setText(totalDistance);
        });
        viewModel.getUserGoalStatusMutableLiveData().observe(getViewLifecycleOwner(), userGoalStatus -> {
            if(userGoalStatus != null){
                // All three icons show the same status drawable, taken from the single goal
                // status.
                ivStepsTaken.setBackgroundResource(getDrawable(userGoalStatus));
                ivCalories.setBackgroundResource(getDrawable(userGoalStatus));
                ivDistance.setBackgroundResource(getDrawable(userGoalStatus));
             }
        });
        viewModel.getPercentageStringMutableLiveData().observe(getViewLifecycleOwner(), percentageString -> {
            if(percentageString != null) percentCompletedTv.setText(percentageString);
        });
        viewModel.getPieChartMutableLveData().observe(getViewLifecycleOwner(), userGoalSummary -> {
            // The achieved fraction is scaled to a percentage, so 0.45 becomes 45.
            // Color.parseColor throws IllegalArgumentException if the colour string cannot be
            // parsed.
            if(userGoalSummary != null) fitChart.setValue(userGoalSummary.getAchieved()*100, Color.parseColor(userGoalSummary.getColor()));
        });

        // Data is loaded after every observer is registered, so the first results are not missed.
        viewModel.loadData();
    }

    /**
     * GREEN, RED and YELLOW map to their own drawables, and any other status falls back to gray.
     * The only caller checks for null first, because a switch on a null enum throws.
     */
    int getDrawable(UserGoalStatus userGoalStatus) {
        switch (userGoalStatus) {
            case GREEN:
                return R.drawable.date_green;
            case RED:
                return R.drawable.date_red;
            case YELLOW:
                return R.drawable.date_yellow;
            default:
                return R.drawable.date_gray;
        }
    }
}
