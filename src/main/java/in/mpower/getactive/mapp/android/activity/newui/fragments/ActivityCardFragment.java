/*
 * Shows one card of a set of activity cards. Position 0 inflates a steps card, any other position
 * inflates a sleep card, and tapping the card opens the matching details screen. Both card kinds
 * observe the same card-data map from an activity-scoped view model. Each time a new map is
 * posted, the card redraws from its steps or sleep entry. The position and a scale factor arrive
 * in the fragment arguments that newInstance sets, so getArguments is expected to be non-null in
 * onCreateView.
 */
package in.mpower.getactive.mapp.android.activity.newui.fragments;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.newui.PhysicalDetailsActivity;
import in.mpower.getactive.mapp.android.activity.newui.SleepDetailsActivity;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityCardType;
import in.mpower.getactive.mapp.android.activity.viewModel.ActivityCardViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.CardDataViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.SleepCardViewModel;
import in.mpower.getactive.mapp.android.activity.viewModel.StepsCardViewModel;
import in.mpower.getactive.mapp.android.common.views.curveanimatedprogress.FitChart;

import java.util.Map;

public class ActivityCardFragment extends Fragment {


    /**
     * Argument key for the card position; only position 0 is handled specially.
     */
    private static final String POSITON = "position";
    private static final String SCALE = "scale";
    private static final String TAG = "ActivityCardFragment";
    /**
     * Shared with the host activity and every card fragment it hosts, because the provider is
     * keyed on the activity.
     */
    private ActivityCardViewModel activityCardViewModel;
    private CardView cardView;

    /**
     * Packs position and scale into a Bundle and lets Fragment.instantiate build the instance, so
     * the values are kept as fragment arguments when the system re-creates it.
     */
    public static Fragment newInstance(DataActivity cardNewActivity, int position, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, position);
        b.putFloat(SCALE, scale);
        return Fragment.instantiate(cardNewActivity,  ActivityCardFragment.class.getName(), b);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity rather than the fragment, so all cards read the same LiveData of
        // card data.
        activityCardViewModel = ViewModelProviders.of(getActivity()).get(ActivityCardViewModel.class);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nowhere to show this card, so no view is built.
        if (container == null) {
            return null;
        }
        final LinearLayout linearLayout;
        final int postion = getArguments().getInt(POSITON);
        float scale = getArguments().getFloat(SCALE);
        // Position 0 is the steps card; every other position (1, 2, ...) gets the sleep layout and
        // its observer.
        if(postion==0) {
            linearLayout = (LinearLayout) inflater.inflate(R.layout.card_activity_item, container, false);
            updateDailyData(linearLayout);
        }else{
            linearLayout = (LinearLayout) inflater.inflate(R.layout.card_sleep_item, container, false);
            updateSleepCard(linearLayout);
        }

        cardView =  linearLayout.findViewById(R.id.item_card);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // The listener reads the captured position, so each card opens the details screen
                // that matches the layout chosen above.
                if(postion ==0) {
                    intent = new Intent(ActivityCardFragment.this.getActivity(),
                            PhysicalDetailsActivity.class);
                }else{
                    intent = new Intent(ActivityCardFragment.this.getActivity(),
                            SleepDetailsActivity.class);
                }
                startActivity(intent);
            }
        });
        // Scale applies to the whole card after inflation; for example, 0.8 shrinks it to 80% in
        // both directions.
        linearLayout.setScaleX(scale);
        linearLayout.setScaleY(scale);
        return  linearLayout;


    }

    /**
     * Observes card data for as long as this view lives and switches between the no-sleep panel
     * and the sleep-data panel.
     */
    private void updateSleepCard(final LinearLayout linearLayout) {
        activityCardViewModel.getCardData().observe(getViewLifecycleOwner(), new Observer<Map<ActivityCardType, CardDataViewModel>>() {
            @Override
            public void onChanged(@Nullable Map<ActivityCardType, CardDataViewModel> cardTypeCardDataViewModelMap) {
                // A null or empty map is skipped, so the card stays as it was last drawn.
                if(cardTypeCardDataViewModelMap==null || cardTypeCardDataViewModelMap.size()==0){
                    return;
                }
                // The value under the sleep key is cast to SleepCardViewModel, so that entry must
                // be of that type.
                SleepCardViewModel sleepCardViewModel = (SleepCardViewModel) cardTypeCardDataViewModelMap.get(ActivityCardType.sleep);

                if(sleepCardViewModel==null){
                    return;
                }

                // INVISIBLE rather than GONE keeps the hidden panel's space in the layout, so the
                // card does not change size when it switches panels.
                if(!sleepCardViewModel.isSleepDataAvailble()){

                    RelativeLayout relativeLayout = linearLayout.findViewById(R.id.rlNoSleep);
                    relativeLayout.setVisibility(View.VISIBLE);

                    relativeLayout = linearLayout.findViewById(R.id.rlSleepData);
                    relativeLayout.setVisibility(View.INVISIBLE);
                }else{
                    RelativeLayout relativeLayout = linearLayout.findViewById(R.id.rlNoSleep);
                    relativeLayout.setVisibility(View.INVISIBLE);

                    relativeLayout = linearLayout.findViewById(R.id.rlSleepData);
                    relativeLayout.setVisibility(View.VISIBLE);
                    updateSleepViewIfData(sleepCardViewModel, linearLayout);
                }
            }
        });
    }

    /**
     * Copies the total, deep and light sleep strings from the model into the card's three text
     * views.
     */
    private void updateSleepViewIfData(SleepCardViewModel sleepCardViewModel, LinearLayout linearLayout) {
        TextView tv = linearLayout.findViewById(R.id.tvAvgSleep);
        tv.setText(sleepCardViewModel.getTotalSleep());

        tv = linearLayout.findViewById(R.id.tvDeepSleepCard);
        tv.setText(sleepCardViewModel.getTotalDeepSleep());

        tv = linearLayout.findViewById(R.id.tvInterruption);
        tv.setText(sleepCardViewModel.getTotalLightSleep());
    }

    /**
     * Observes card data and redraws the steps card: icon backgrounds chosen by goal colour, the
     * progress ring, the percentage text, and the steps, distance and calorie values.
     */
    private void updateDailyData(final LinearLayout linearLayout) {
        activityCardViewModel.getCardData().observe(getViewLifecycleOwner(), new Observer<Map<ActivityCardType, CardDataViewModel>>() {
            @Override
            public void onChanged(@Nullable Map<ActivityCardType, CardDataViewModel> cardTypeCardDataViewModelMap) {
                if(cardTypeCardDataViewModelMap==null || cardTypeCardDataViewModelMap.size()==0){
                    return;
                }
                StepsCardViewModel stepsCardViewModel = (StepsCardViewModel) cardTypeCardDataViewModelMap.get(ActivityCardType.steps);

                if(stepsCardViewModel==null){
                    return;
                }

                // The COLOR entry is checked against green, then orange, then red, comparing
                // absolute values. A match picks the green, yellow or red drawable; anything else
                // falls back to gray.
                if (Math.abs(stepsCardViewModel.getGoalAchieved().get("COLOR"))== Math.abs(stepsCardViewModel.getGreenColor())) {
                    setStepsUiBg(linearLayout,R.drawable.date_green);
                }else if(Math.abs(stepsCardViewModel.getGoalAchieved().get("COLOR"))==Math.abs(stepsCardViewModel.getOrangeColor())){
                    setStepsUiBg(linearLayout,R.drawable.date_yellow);
                }else if(Math.abs(stepsCardViewModel.getGoalAchieved().get("COLOR"))== Math.abs(stepsCardViewModel.getRedColor())){
                    setStepsUiBg(linearLayout,R.drawable.date_red);
                }else{
                    setStepsUiBg(linearLayout,R.drawable.date_gray);
                }

                FitChart simpleChart = linearLayout.findViewById(R.id.fitChart);
                // The ring runs from 0 to 100, so the GOAL entry is shown as a percentage. For
                // example, GOAL 45 fills 45% of the ring in the COLOR entry's colour and the text
                // below reads "45%".
                simpleChart.setMinValue(0f);
                simpleChart.setMaxValue(100f);
                FitChart simpleChart2 = linearLayout.findViewById(R.id.fitChart);
                simpleChart2.setValue(stepsCardViewModel.getGoalAchieved().get("GOAL"),
                        stepsCardViewModel.getGoalAchieved().get("COLOR"));

                TextView textView = linearLayout.findViewById(R.id.tvProgressNew);
                textView.setText(stepsCardViewModel.getGoalAchieved().get("GOAL")+"%");

                textView = linearLayout.findViewById(R.id.tvStepsTaken);
                textView.setText(stepsCardViewModel.getSteps());

                textView = linearLayout.findViewById(R.id.tvDistanceCovered);
                textView.setText(stepsCardViewModel.getDistance());

                textView = linearLayout.findViewById(R.id.tvCalories);
                textView.setText(stepsCardViewModel.getCalorie());


            }
        });
    }

    /**
     * Gives the steps, distance and calories icons the same background drawable, so all three show
     * one goal colour.
     */
    private void setStepsUiBg(LinearLayout linearLayout, int resId) {
        ImageView iv = linearLayout.findViewById(R.id.ivStepsTaken);
        iv.setBackgroundResource(resId);
        iv = linearLayout.findViewById(R.id.ivDistanceCovered);
        iv.setBackgroundResource(resId);
        iv = linearLayout.findViewById(R.id.ivCaleroiesBurnt);
        iv.setBackgroundResource(resId);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the observers registered on the shared card data with this fragment as owner.
        activityCardViewModel.getCardData().removeObservers(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




}
